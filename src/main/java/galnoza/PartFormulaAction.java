/*
 * Previews the result of a "part" formula for one field of the main window. It copies every field
 * of the shared MainWindow.etlControl into a fresh EtlControl and loads the operators and operands
 * currently shown in the window into those copies. It then runs createRawData on a line built from
 * the labels and shows the chosen field's resulting label in a modal dialog. Working on copies
 * keeps the main control's fields unchanged by the preview. Nothing happens unless this field's
 * combo reads "part" and the main control has a field list.
 */
package galnoza;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PartFormulaAction implements ActionListener {
	private final Logger logger;
	private int index; // of Field in MainWindow.etlControl.fields
	private MainWindow window; // parent window

	/**
	 * fieldIndex is stored unchecked and later indexes the field list, operatorCombos and
	 * operandFields, so it must be within all three.
	 */
	public PartFormulaAction(MainWindow mainWindow,int fieldIndex) {
		super();
		Objects.requireNonNull(mainWindow);
		window=mainWindow;
		logger=LogManager.getLogger(PartFormulaAction.class);
		index=fieldIndex;
	}

	private int getIndex() {
		return index;
	}

	private void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Copy operators and operands of the parent window into the fields
	 * and append the field labels to the line
	 * @param control EtlControl that has the fields
	 * @param tmpDatasourceLine StringBuilder that gets the labels separated by ";"
	 */
	private void appendFormulaFields(EtlControl control, StringBuilder tmpDatasourceLine) {
		// Assumes operatorCombos and operandFields have at least as many entries as there are
		// fields; a shorter list throws IndexOutOfBoundsException. Three fields labelled id, name
		// and date yield "id;name;date".
		for(int i=0;i<control.fields.size();i++) {
			if (i>0)
				tmpDatasourceLine.append(";");
			tmpDatasourceLine.append(control.fields.get(i).label);
			// Overwrites each copy's operator and operand with the window's current entries,
			// including ones not yet confirmed, so the preview reflects what is on screen.
			control.fields.get(i).operator=window.operatorCombos.get(i).getSelectedItem()
					.toString();
			control.fields.get(i).setOperand(window.operandFields.get(i).getText());
			if (EtlRun.isDebugEnabled() && EtlRun.getLevel()>=2) {
				logger.info("Operator {}: {}",i,control.fields.get(i).operator);
				logger.info("Operand {}: {}",i,control.fields.get(i).operand);
				logger.info("Value {}: {}",i,control.fields.get(i).label);
				logger.info("Type {}: {}",i,control.fields.get(i).type);
			}
		}
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		if ("part".equals(window.operatorCombos.get(index)
				.getSelectedItem().toString())) {
			// Runs only when this field's combo reads "part"; any other operator, or a null field
			// list, leaves the action with no effect.
			EtlRun.log(1,"Part formula ",window.operandFields.get(index).getText());
			if (MainWindow.etlControl.fields!=null) {
				final EtlControl formulaControl = new EtlControl(false);
				final StringBuilder tmpDatasourceLine = new StringBuilder(
						"");
				EtlRun.log(1,MainWindow.etlControl.etltoolDirectory," ",
						MainWindow.etlControl.lastFileRead);
				// work on a copy of the fields
				final Field[] copies = new Field[MainWindow.etlControl.fields.size()];
				// Each copy is a new Field built from the seven values, so the operator and
				// operand changes made later touch only the copies.
				for (int i = 0; i < copies.length; i++) {
					copies[i] =
							new Field(MainWindow.etlControl.fields.get(i).name,
									MainWindow.etlControl.fields.get(i).label,
									MainWindow.etlControl.fields.get(i).use,
									MainWindow.etlControl.fields.get(i).operator,
									MainWindow.etlControl.fields.get(i).operand,
									MainWindow.etlControl.fields.get(i).type,
									MainWindow.etlControl.fields.get(i).mode);
				}
				formulaControl.fields = new ArrayList<>(Arrays.asList(copies));
				// The copy reads the same file from the same first line as the main control.
				formulaControl.firstLineToRead=MainWindow.etlControl.firstLineToRead;
				formulaControl.etltoolDirectory=MainWindow.etlControl.etltoolDirectory;
				formulaControl.lastFileRead=MainWindow.etlControl.lastFileRead;
				appendFormulaFields(formulaControl, tmpDatasourceLine);
				final String datasourceLine = tmpDatasourceLine.toString();
				EtlRun.log(1,"tmpDatasourceLine: ",datasourceLine);
				try {
					// A failure does not stop the preview. A FormulaException has already logged
					// itself when it was built, so only an empty line is added. Any other
					// exception logs its message. In both cases the dialog still shows whatever
					// label the field then holds.
					formulaControl.createRawData(datasourceLine,formulaControl.firstLineToRead,false);
				} catch (final FormulaException exception) {
					logger.info("");
				} catch (final Exception exception) {
					logger.error(exception.getMessage());
				}
				// this.index must be below the copy count, or this line throws before any dialog
				// is built.
				EtlRun.log(1,"fieldIndice: ",this.index," ",formulaControl.fields.get(this.index).label);
				// The action command "close" still runs the computation and logging above but
				// skips the dialog.
				if (!"close".equals(e.getActionCommand())) {
					// The dialog is modal, so setVisible blocks until it is hidden. HIDE_ON_CLOSE
					// hides it rather than disposing it.
					final JDialog dialog = new JDialog(window.frame, true);
					dialog.setTitle("Result of the part formula");
					dialog.setSize(MainWindow.WINDOW_WIDTH,
							MainWindow.WINDOW_HEIGHT/4);
					dialog.setResizable(false);
					dialog.setDefaultCloseOperation(
							WindowConstants.HIDE_ON_CLOSE);
					// Three label and value rows: the file read, the ";"-joined label line used as
					// input, and the field's resulting label.
					final GridLayout layout = new GridLayout(3, 2);
					final JPanel panel = new JPanel();
					panel.setLayout(layout);
					panel.add(new JLabel("File read:"));
					panel.add(new JLabel(formulaControl.lastFileRead));
					panel.add(new JLabel("First line read:"));
					panel.add(new JLabel(datasourceLine));
					panel.add(new JLabel("Part formula gives:"));
					panel.add(new JLabel(formulaControl.fields.get(this.index).label));
					dialog.setContentPane(panel);
					EtlRun.log(0,"number of fields: ",formulaControl.fields.size()," first line: ",formulaControl.firstLineToRead);
					dialog.setVisible(true);
				}
			}
		}
	}
}
