/*
 * Carries an integer error code for formula and data-parsing failures and logs it as soon as the
 * exception is built, because the constructor calls the overridden printStackTrace. That override
 * always logs the number. Then, only when EtlRun reports debug enabled and a level of 0 or more,
 * it dispatches through an if-else chain to one private helper per code from 1 to 46, and each
 * helper logs a fixed message. The code is final and set at construction, so a catch block does
 * not need to log the exception again.
 */
package galnoza;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Custom Formula exception to replace printing stack
 */
public class FormulaException extends Exception {
	private static final long serialVersionUID = 6152283401005400737L;

	/**
	 * Selects which message the dispatch logs; for example 18 reaches logDivideError and logs the
	 * Divide text.
	 */
	private final int errorCode;

	/**
	 * Shared by codes 9, 11, 13 and 15, so those four log the same line and only the number logged
	 * before it tells them apart.
	 */
	private static final String rawDateMessage = "Raw data date is not valid";

	/**
	 * Static, so every instance writes to the one logger named after this class.
	 */
	private static final Logger logger = LogManager
			.getLogger(FormulaException.class);

	/**
	 * Creating the exception already writes to the log, because this call runs the override below
	 * and not Throwable's version. Logging therefore happens even if the object is never thrown.
	 */
	public FormulaException(final int c) {
		super();
		errorCode = c;
		printStackTrace();
	}

	private int getErrorCode() {
		return errorCode;
	}

	/**
	 * Every helper tests errorCode against its own number again, so a helper prints only for the
	 * code the dispatch chose, and calling it for any other code logs nothing.
	 */
	private void logTooManyFields() {
		if (errorCode == 1) {
			logger.error("There are too much fields in the line");
		}
	}

	private void logLikeOperatorError() {
		if (errorCode == 2) {
			logger.error("Trouble with Like operator");
		}
	}

	private void logUnlikeOperatorError() {
		if (errorCode == 3) {
			logger.error("Trouble with Unlike operator");
		}
	}

	private void logRegexError() {
		if (errorCode == 4) {
			logger.error("Regex parsed is wrong");
		}
	}

	private void logPartError() {
		if (errorCode == 5) {
			logger.error("Trouble with part");
		}
	}

	private void logDateError() {
		if (errorCode == 6) {
			logger.error("Trouble with date");
		}
	}

	private void logEntityError() {
		if (errorCode == 7) {
			logger.error("Trouble with entity");
		}
	}

	/**
	 * Codes 8, 10, 12 and 14 report comparisons between a raw data date and the operand. Each is
	 * paired with the next odd code, which logs the shared invalid-date text.
	 */
	private void logDateNotGreaterError() {
		if (errorCode == 8) {
			logger.error("Raw data date is not"
					+ " greater than operand");
		}
	}

	private void logInvalidDateForGreater() {
		if (errorCode == 9) {
			logger.error(rawDateMessage);
		}
	}

	private void logNotGreaterOrEqualError() {
		if (errorCode == 10) {
			logger.error("Raw data is not greater "
					+ "than or equal to operand");
		}
	}

	private void logInvalidDateForGreaterOrEqual() {
		if (errorCode == 11) {
			logger.error(rawDateMessage);
		}
	}

	private void logDateNotLesserError() {
		if (errorCode == 12) {
			logger.error("Raw data date is not"
					+ " lesser than operand");
		}
	}

	private void logInvalidDateForLesser() {
		if (errorCode == 13) {
			logger.error(rawDateMessage);
		}
	}

	private void logNotLesserOrEqualError() {
		if (errorCode == 14) {
			logger.error("Raw data date is not "
					+ "lesser than or equal to operand");
		}
	}

	private void logInvalidDateForLesserOrEqual() {
		if (errorCode == 15) {
			logger.error(rawDateMessage);
		}
	}

	private void logPlusError() {
		if (errorCode == 16) {
			logger.error("Trouble with Plus function");
		}
	}

	private void logMinusError() {
		if (errorCode == 17) {
			logger.error("Trouble with Minus function");
		}
	}

	private void logDivideError() {
		if (errorCode == 18) {
			logger.error("Trouble with Divide function");
		}
	}

	private void logMultiplyError() {
		if (errorCode == 19) {
			logger.error("Trouble with Multiply function");
		}
	}

	/**
	 * Code 20 keeps a message and a branch like every other code in the 1 to 46 range.
	 */
	private void logNeverThrownError() {
		if (errorCode == 20) {
			logger.error("Exception 20 is never thrown");
		}
	}

	private void logMaxError() {
		if (errorCode == 21) {
			logger.error("Trouble with Max function");
		}
	}

	private void logMinError() {
		if (errorCode == 22) {
			logger.error("Trouble with Min function");
		}
	}

	private void logAvgError() {
		if (errorCode == 23) {
			logger.error("Trouble with Avg function");
		}
	}

	private void logDistError() {
		if (errorCode == 24) {
			logger.error("Trouble with Dist function");
		}
	}

	private void logRoundError() {
		if (errorCode == 25) {
			logger.error("Trouble with Round function");
		}
	}

	private void logCeilError() {
		if (errorCode == 26) {
			logger.error("Trouble with Ceil function");
		}
	}

	private void logFloorError() {
		if (errorCode == 27) {
			logger.error("Trouble with Floor function");
		}
	}

	private void logSquareError() {
		if (errorCode == 28) {
			logger.error("Trouble with Square function");
		}
	}

	private void logPowError() {
		if (errorCode == 29) {
			logger.error("Trouble with Pow function");
		}
	}

	private void logExpError() {
		if (errorCode == 30) {
			logger.error("Trouble with Exp function");
		}
	}

	private void logLogError() {
		if (errorCode == 31) {
			logger.error("Trouble with Log function");
		}
	}

	private void logAsinError() {
		if (errorCode == 32) {
			logger.error("Trouble with Asin function");
		}
	}

	private void logSinError() {
		if (errorCode == 33) {
			logger.error("Trouble with Sin function");
		}
	}

	private void logAcosError() {
		if (errorCode == 34) {
			logger.error("Trouble with Acos function");
		}
	}

	private void logCosError() {
		if (errorCode == 35) {
			logger.error("Trouble with Cos function");
		}
	}

	private void logAtanError() {
		if (errorCode == 36) {
			logger.error("Trouble with Atan function");
		}
	}

	private void logTanError() {
		if (errorCode == 37) {
			logger.error("Trouble with Tan function");
		}
	}

	private void logInvError() {
		if (errorCode == 38) {
			logger.error("Trouble with Inv function");
		}
	}

	private void logAbsError() {
		if (errorCode == 39) {
			logger.error("Trouble with Abs function");
		}
	}

	private void logSubstrError() {
		if (errorCode == 40) {
			logger.error("Trouble with Substr function");
		}
	}

	private void logIfError() {
		if (errorCode == 41) {
			logger.error("Trouble with If function");
		}
	}

	/**
	 * Code 42 has its own text, separate from the generic date code 6.
	 */
	private void logDateBefore1970Error() {
		if (errorCode == 42) {
			logger.error("Raw data date is before 1970");
		}
	}

	private void logBatchModeError() {
		if (errorCode == 43) {
			logger.error("Trouble with batch mode");
		}
	}

	private void logOneArgumentError() {
		if (errorCode == 44) {
			logger.error("Function needs one argument");
		}
	}

	private void logTwoArgumentsError() {
		if (errorCode == 45) {
			logger.error("Function needs two arguments");
		}
	}

	private void logFactError() {
		if (errorCode == 46) {
			logger.error("Trouble with Fact function");
		}
	}

	/**
	 * Log the error number and, in debug mode, its message
	 * @see java.lang.Throwable#printStackTrace()
	 */
	@Override
	public final void printStackTrace() {
		// Written on every call, whatever the debug settings, so the number is the one line that
		// always reaches the log.
		logger.error("Error number: {}",errorCode);
		// Both conditions must hold for the descriptive message; with debug off or a level below
		// 0, only the number line above appears.
		if (EtlRun.isDebugEnabled() && EtlRun.getLevel()>=0) {
			// One branch per code from 1 to 46. Any other value, such as 0, a negative number or
			// 47, matches no branch and adds nothing after the number line.
			if (errorCode == 1) {
				logTooManyFields();
			} else if (errorCode == 2) {
				logLikeOperatorError();
			} else if (errorCode == 3) {
				logUnlikeOperatorError();
			} else if (errorCode == 4) {
				logRegexError();
			} else if (errorCode == 5) {
				logPartError();
			} else if (errorCode == 6) {
				logDateError();
			} else if (errorCode == 7) {
				logEntityError();
			} else if (errorCode == 8) {
				logDateNotGreaterError();
			} else if (errorCode == 9) {
				logInvalidDateForGreater();
			} else if (errorCode == 10) {
				logNotGreaterOrEqualError();
			} else if (errorCode == 11) {
				logInvalidDateForGreaterOrEqual();
			} else if (errorCode == 12) {
				logDateNotLesserError();
			} else if (errorCode == 13) {
				logInvalidDateForLesser();
			} else if (errorCode == 14) {
				logNotLesserOrEqualError();
			} else if (errorCode == 15) {
				logInvalidDateForLesserOrEqual();
			} else if (errorCode == 16) {
				logPlusError();
			} else if (errorCode == 17) {
				logMinusError();
			} else if (errorCode == 18) {
				logDivideError();
			} else if (errorCode == 19) {
				logMultiplyError();
			} else if (errorCode == 20) {
				logNeverThrownError();
			} else if (errorCode == 21) {
				logMaxError();
			} else if (errorCode == 22) {
				logMinError();
			} else if (errorCode == 23) {
				logAvgError();
			} else if (errorCode == 24) {
				logDistError();
			} else if (errorCode == 25) {
				logRoundError();
			} else if (errorCode == 26) {
				logCeilError();
			} else if (errorCode == 27) {
				logFloorError();
			} else if (errorCode == 28) {
				logSquareError();
			} else if (errorCode == 29) {
				logPowError();
			} else if (errorCode == 30) {
				logExpError();
			} else if (errorCode == 31) {
				logLogError();
			} else if (errorCode == 32) {
				logAsinError();
			} else if (errorCode == 33) {
				logSinError();
			} else if (errorCode == 34) {
				logAcosError();
			} else if (errorCode == 35) {
				logCosError();
			} else if (errorCode == 36) {
				logAtanError();
			} else if (errorCode == 37) {
				logTanError();
			} else if (errorCode == 38) {
				logInvError();
			} else if (errorCode == 39) {
				logAbsError();
			} else if (errorCode == 40) {
				logSubstrError();
			} else if (errorCode == 41) {
				logIfError();
			} else if (errorCode == 42) {
				logDateBefore1970Error();
			} else if (errorCode == 43) {
				logBatchModeError();
			} else if (errorCode == 44) {
				logOneArgumentError();
			} else if (errorCode == 45) {
				logTwoArgumentsError();
			} else if (errorCode == 46) {
				logFactError();
			}
		}
	}
}
