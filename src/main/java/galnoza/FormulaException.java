package galnoza;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Custom Formula exception to replace printing stack
 */
public class FormulaException extends Exception {
	private static final long serialVersionUID = 6152283401005400737L;

	private final int errorCode;

	private static final String rawDateMessage = "Raw data date is not valid";

	private static final Logger logger = LogManager
			.getLogger(FormulaException.class);

	public FormulaException(final int c) {
		super();
		errorCode = c;
		printStackTrace();
	}

	private int getErrorCode() {
		return errorCode;
	}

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

	private void logDateNotGreaterError() {
		if (errorCode == 8) {
			logger.error("Raw data date is not"
					+ " greater than operand");
		}
	}

	private void logInvalidRawDate9() {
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

	private void logInvalidRawDate11() {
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

	private void logInvalidRawDate13() {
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

	private void logInvalidRawDate15() {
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
		logger.error("Error number: {}",errorCode);
		if (EtlRun.isDebugEnabled() && EtlRun.getLevel()>=0) {
			int i = this.errorCode;
			if (i == 1) {
				logTooManyFields();
			} else if (i == 2) {
				logLikeOperatorError();
			} else if (i == 3) {
				logUnlikeOperatorError();
			} else if (i == 4) {
				logRegexError();
			} else if (i == 5) {
				logPartError();
			} else if (i == 6) {
				logDateError();
			} else if (i == 7) {
				logEntityError();
			} else if (i == 8) {
				logDateNotGreaterError();
			} else if (i == 9) {
				logInvalidRawDate9();
			} else if (i == 10) {
				logNotGreaterOrEqualError();
			} else if (i == 11) {
				logInvalidRawDate11();
			} else if (i == 12) {
				logDateNotLesserError();
			} else if (i == 13) {
				logInvalidRawDate13();
			} else if (i == 14) {
				logNotLesserOrEqualError();
			} else if (i == 15) {
				logInvalidRawDate15();
			} else if (i == 16) {
				logPlusError();
			} else if (i == 17) {
				logMinusError();
			} else if (i == 18) {
				logDivideError();
			} else if (i == 19) {
				logMultiplyError();
			} else if (i == 20) {
				logNeverThrownError();
			} else if (i == 21) {
				logMaxError();
			} else if (i == 22) {
				logMinError();
			} else if (i == 23) {
				logAvgError();
			} else if (i == 24) {
				logDistError();
			} else if (i == 25) {
				logRoundError();
			} else if (i == 26) {
				logCeilError();
			} else if (i == 27) {
				logFloorError();
			} else if (i == 28) {
				logSquareError();
			} else if (i == 29) {
				logPowError();
			} else if (i == 30) {
				logExpError();
			} else if (i == 31) {
				logLogError();
			} else if (i == 32) {
				logAsinError();
			} else if (i == 33) {
				logSinError();
			} else if (i == 34) {
				logAcosError();
			} else if (i == 35) {
				logCosError();
			} else if (i == 36) {
				logAtanError();
			} else if (i == 37) {
				logTanError();
			} else if (i == 38) {
				logInvError();
			} else if (i == 39) {
				logAbsError();
			} else if (i == 40) {
				logSubstrError();
			} else if (i == 41) {
				logIfError();
			} else if (i == 42) {
				logDateBefore1970Error();
			} else if (i == 43) {
				logBatchModeError();
			} else if (i == 44) {
				logOneArgumentError();
			} else if (i == 45) {
				logTwoArgumentsError();
			} else if (i == 46) {
				logFactError();
			}
		}
	}
}
