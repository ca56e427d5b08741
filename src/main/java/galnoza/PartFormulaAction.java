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

	public PartFormulaAction(MainWindow p,int i) {
		super();
		Objects.requireNonNull(p);
		window=p;
		logger=LogManager.getLogger(PartFormulaAction.class);
		index=i;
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
	 * @param q EtlControl that has the fields
	 * @param tmpDatasourceLine StringBuilder that gets the labels separated by ";"
	 */
	private void appendFormulaFields(EtlControl q, StringBuilder tmpDatasourceLine) {
		for(int i=0;i<q.fields.size();i++) {
			if (i>0)
				tmpDatasourceLine.append(";");
			tmpDatasourceLine.append(q.fields.get(i).label);
			q.fields.get(i).operator=window.operatorCombos.get(i).getSelectedItem()
					.toString();
			q.fields.get(i).setOperand(window.operandFields.get(i).getText());
			if (EtlRun.isDebugEnabled() && EtlRun.getLevel()>=2) {
				logger.info("Operator {}: {}",i,q.fields.get(i).operator);
				logger.info("Operand {}: {}",i,q.fields.get(i).operand);
				logger.info("Value {}: {}",i,q.fields.get(i).label);
				logger.info("Type {}: {}",i,q.fields.get(i).type);
			}
		}
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		if ("part".equals(window.operatorCombos.get(index)
				.getSelectedItem().toString())) {
			EtlRun.log(1,"Part formula ",window.operandFields.get(index).getText());
			if (MainWindow.etlControl.fields!=null) {
				final EtlControl q2 = new EtlControl(false);
				final StringBuilder tmpDatasourceLine = new StringBuilder(
						"");
				EtlRun.log(1,MainWindow.etlControl.etltoolDirectory," ",
						MainWindow.etlControl.lastFileRead);
				// work on a copy of the fields
				final Field[] copies = new Field[MainWindow.etlControl.fields.size()];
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
				q2.fields = new ArrayList<>(Arrays.asList(copies));
				q2.firstLineToRead=MainWindow.etlControl.firstLineToRead;
				q2.etltoolDirectory=MainWindow.etlControl.etltoolDirectory;
				q2.lastFileRead=MainWindow.etlControl.lastFileRead;
				appendFormulaFields(q2, tmpDatasourceLine);
				final String tmpDatasourceLine2 = tmpDatasourceLine.toString();
				EtlRun.log(1,"tmpDatasourceLine: ",tmpDatasourceLine2);
				try {
					q2.createRawData(tmpDatasourceLine.toString(),q2.firstLineToRead,false);
				} catch (final FormulaException exception) {
					logger.info("");
				} catch (final Exception exception) {
					logger.error(exception.getMessage());
				}
				EtlRun.log(1,"fieldIndice: ",this.index," ",q2.fields.get(this.index).label);
				if (!"close".equals(e.getActionCommand())) {
					final JDialog frame = new JDialog(window.frame, true);
					frame.setTitle("Result of the part formula");
					frame.setSize(MainWindow.WINDOW_WIDTH,
							MainWindow.WINDOW_HEIGHT/4);
					frame.setResizable(false);
					frame.setDefaultCloseOperation(
							WindowConstants.HIDE_ON_CLOSE);
					final GridLayout gl = new GridLayout(3, 2);
					final JPanel jpan = new JPanel();
					jpan.setLayout(gl);
					jpan.add(new JLabel("File read:"));
					jpan.add(new JLabel(q2.lastFileRead));
					jpan.add(new JLabel("First line read:"));
					jpan.add(new JLabel(tmpDatasourceLine2));
					jpan.add(new JLabel("Part formula gives:"));
					jpan.add(new JLabel(q2.fields.get(this.index).label));
					frame.setContentPane(jpan);
					EtlRun.log(0,"number of fields: ",q2.fields.size()," first line: ",q2.firstLineToRead);
					frame.setVisible(true);
				}
			}
		}
	}
}
