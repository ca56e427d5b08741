/*
 * Loads delimited text datasource files into a database table. loadFromXml unmarshals an XML
 * control file into the shared static instance, opens a connection, prepares one INSERT with a
 * placeholder per field not marked "no", creates missing tables and reads the directory's .txt and
 * .csv files in name order from the resume point. processLine passes each kept line to
 * createRawData, which splits it into Field labels, applies each field's operator or part
 * expression through resolvePart and the apply helpers, and adds the bound row to a JDBC batch.
 * Rejected lines go to a log file; a Swing file chooser path builds the field list, and
 * writeControlFile saves it as XML.
 */
package galnoza;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.FileSystems;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JFileChooser;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * JAXB maps the root control element onto this class. Attributes reach the annotated setters and
 * the annotated dataLinesUnique field, and each nested field element is collected through
 * setFieldArray. Most state below is mutable and shared between the reading, transformation and
 * SQL-building methods, so the order of calls matters.
 */
@XmlRootElement(name="control")
public class EtlControl {
    /**
     * The one object that the static loadFromXml and the window path work on. Several instance
     * methods read instance.etltoolDateFormat rather than their own field, so instance must point
     * at the configured object before lines are transformed or logged.
     */
    private static EtlControl instance=null;
    /**
     * Created only by the boolean constructor when a window is requested. loadDataFile reads the
     * chosen directory from it, so that method needs the chooser path to have run first.
     */
    private JFileChooser fileChooser=null;
    /**
     * Database URL for the connection
     */
    String databaseUrl=null;
    /**
     *Database user for the connection
     */
    String databaseUser=null;
    /**
    * Database password for the connection
    */
    String databasePassword=null;
    /**
    *Log date
    */
    private Date logDate;
    /**
     * true if all the data lines of the datasource are to be unique (false by default)
     */
    @XmlAttribute(name="data_lines_unique")
    boolean dataLinesUnique;
    /**
     *Directory that contains datasource files
     */
    String etltoolDirectory=null;
    /**
     * Name of the EtlTool
     */
    String etltoolName=null;
    /**
     * Name of the last datasource file read by the EtlTool
     */
    String lastFileRead=null;
    /**
     * Format date of the datasource
     */
    String etltoolDateFormat=null;
    /**
     * First line to read, everything above is ignored
     * By default 0
     */
    int firstLineToRead;
    /**
     * Number of decimals of float numbers inside the datasource (null by default)
     */
    String floatPrecision=null;
    /**
     * Connection for the EtlTool
     */
    private Connection connection=null;
    /**
     * PreparedStatement object for the EtlTool
     */
    private PreparedStatement preparedStatement=null;
    /**
     * Number of lines to read before inserting them into the database
     */
    int batchLines;
    /**
     * Last line read from the datasource, reading resumes after it
     */
    private int lastLineRead;
    /**
    *Number of rejected lines of a file
    */
    private int rejectedLines;
    /**
     * Last id for the database table of this EtlTool
     */
    private int lastRawDataId;
    /**
     * Option to create SQL script for the EtlTool instead of PreparedStatement
     */
    String scriptCreationMode=null;
    /**
     * Derived, not read from XML. loadFromXml sets it true when scriptCreationMode is non-empty
     * and does not contain "none". When true, createRawData also writes each accepted row as
     * INSERT text to a .sql file.
     */
    boolean scriptCreationUse;
    /**
     * true if the first line of the datasource is skipped
     */
    List<Field> fields=null;
    /**
     * setSkipFirstLine keeps this in step with firstLineToRead. When it is true, nameFieldsByIndex
     * leaves the header-derived names alone.
     */
    private boolean skipFirstLine;
    /**
     * Set once a file is chosen. It receives the shared instance and the possibly converted file.
     */
    private MainWindow window=null;
    /**
     * Enables to read datasource each X lines
     */
    int everyXLines;
    /**all available separators*/
    private static final char [] separators={'\t', ';', '|'};
    /**line header for logging*/
    private static final String linePrefix="First line to read: ";
    /**header for any case of reading error*/
    private static final String readErrorMessage="Error of file reading";
    /**header for any case of connection error*/
    private static final String connectErrorMessage="Can not open a connection to database";
    /**map operator to option*/        
    private static String operatorGt="gt",operatorGeq="geq",operatorLt="lt",operatorLeq="leq",operatorLike="like",operatorUnlike="unlike",operatorMinus="minus",operatorPlus="plus",operatorDivide="divide",operatorMultiply="multiply",operatorMax="max",operatorMin="min",operatorField="field",operatorPart="part";
    /**map field type to option*/        
    private static String typeDate="date",typeData="data",useEntity="entity",entityIdName="entity_id",typeText="text",valueYes="yes",valueNo="no",valueNone="none",typeNumeric="numeric";
    /**standard values*/        
    private static final String rawDataIdName="raw_data_id",partsPrefix="parts[";
    /**Pre-compiled regex*/
    private static final Pattern patternEq=Pattern.compile("=="),patternGeq=Pattern.compile(">="),patternLeq=Pattern.compile("<="),patternGt=Pattern.compile(">"),patternLt=Pattern.compile("<"),patternNeq=Pattern.compile("!="),patternContains=Pattern.compile(" contains ");
    /**
     * Used directly for messages that do not go through EtlRun.log, such as the debug dumps in
     * loadFromXml and batch error reports.
     */
    private static final Logger logger=LogManager.getLogger(EtlControl.class);

    /**
     * JAXB needs a no-argument constructor to unmarshal the control file. This one only prepares
     * an empty, growable field list and shows no window.
     */
    private EtlControl(){
        fields=new ArrayList<>();
    }
        
    /**
     * Open the main window for the datasource file chosen in the dialog box
     * 
     * @param value result of the file chooser dialog
     */
    private void onFileChosen(int value)
    {
        // Any other result, such as a cancel, leaves window null and opens nothing.
        if(value == JFileChooser.APPROVE_OPTION)
        {
            File myfile=fileChooser.getSelectedFile();        
            // The test is a substring match, so .xls and .xlsx names, or any name holding .xls,
            // are handed to ExcelConverter. Its returned file replaces the chosen one.
            if(myfile.getName().contains(".xls"))
            {
                myfile=ExcelConverter.convertToText(myfile,this);
            }
            // Runs after the Excel step, so the JSON test applies to whatever file that step left.
            if(myfile.getName().contains(".json"))
            {
               JsonTextConverter converter=new JsonTextConverter();
               File jsonfile;
               // A null result keeps the original JSON file, so the window still opens on it.
               if((jsonfile=converter.convertToText(myfile))!=null)
               {
                   myfile=jsonfile;                   
               }
            }
            // instance was set to this object just before onFileChosen ran, so the window receives
            // the object that owns the chooser.
            window=new MainWindow(instance,myfile);
        }
    }
    /**
     *
     * @param setWindowVisible true to choose a datasource file and open the window
     */
    public EtlControl(boolean setWindowVisible)
    {
        fields=new ArrayList<>();
        // With false, only the empty field list is made: no dialog and no change to instance.
        if(setWindowVisible){
            // A static instance blocks a second dialog in the same process. Once loadFromXml or an
            // earlier call has set it, only a log line follows.
            if(instance==null){
                fileChooser=new JFileChooser();
                // Browsing starts at the first file system root reported by the platform.
                fileChooser.setCurrentDirectory(File.listRoots()[0]);
                fileChooser.setDialogTitle("Choose a datasource file");
                ExtensionFileFilter filter1=new ExtensionFileFilter("CSV files", ".csv");
                fileChooser.addChoosableFileFilter(filter1);
                ExtensionFileFilter filter2=new ExtensionFileFilter("Excel files", ".xls");
                fileChooser.addChoosableFileFilter(filter2);
                ExtensionFileFilter filter3=new ExtensionFileFilter("Text files", ".txt");
                fileChooser.addChoosableFileFilter(filter3);
                ExtensionFileFilter filter4=new ExtensionFileFilter("JSON files", ".json");
                fileChooser.addChoosableFileFilter(filter4);
                // showOpenDialog blocks until the user approves or cancels. A null parent centres
                // the dialog on the screen.
                int value=fileChooser.showOpenDialog(null);
                // Published before onFileChosen because MainWindow is built from instance, not
                // from this.
                instance=this;
                onFileChosen(value);
                return;
            }
            // The object built on this path has no chooser and no window, and its field list is
            // empty.
            EtlRun.log(2,"A window is yet opened");
        }
    }
    public static void startWindow(){
        // On the first call the constructor has already stored itself in instance, so this
        // assignment repeats it. On a later call it stores the new object, which has no chooser.
        instance=new EtlControl(true);
    }
    private MainWindow getWindow(){
        return window;
    }
    /**
     * Linear scan of the three-entry separators table. createRawData calls it for every character
     * of a line, and splitBySeparator reads the same table.
     */
    private static boolean isSeparator(char separator){
        int sepnr=separators.length;
        for(int i=0;i<sepnr;i++){
            if(separator==separators[i])
            {                
                return true;
            }
        }
        return false;
    }
    /**
     *Get the URL for the global connection
     * @return
     */
    private String getDatabaseUrl(){
        return databaseUrl;
    }
    /**
     * The annotation on the setter binds the database_url attribute of control. The other
     * annotated setters below bind their attributes the same way.
     */
    @XmlAttribute(name="database_url")
    public final void setDatabaseUrl(String databaseUrl){
        this.databaseUrl=databaseUrl;
    }
    /**
     *Get the user for the global connection
     * @return
     */
    private String getDatabaseUser(){
        return databaseUser;
    }
    @XmlAttribute(name="database_user")
    public final void setDatabaseUser(String databaseUser){
        this.databaseUser=databaseUser;
    }
    private Connection getConnection(){
        return connection;
    }
    /**
     *Get the password for the global connection
     * @return
     */
    private String getDatabasePassword(){
        return databasePassword;
    }
    @XmlAttribute(name="database_password")
    public final void setDatabasePassword(String databasePassword){
        this.databasePassword=databasePassword;
    }
    /**
     * Get the PreparedStatement for the EtlTool
     * @return
     */
    private PreparedStatement getPreparedStatement(){
        return preparedStatement;
    }
    /**
     *Get the list of field structures
     * @return
     */
    public final List<Field> getFields(){
        return fields;
    }
    /**
     * Replace the fields by copies of the given ones
     * 
     * @param fieldList
     */
    public final void setFieldList(List<Field> fieldList){
        // A null list throws NullPointerException here. Each entry is rebuilt from its seven
        // attributes into a new Field, so label writes made later by createRawData land on these
        // objects and not on the caller's.
        int fieldnr=fieldList.size();        
        Field myfield[]=new Field[fieldnr];
        for(int i=0;i<fieldnr;i++){
            myfield[i]=new Field(fieldList.get(i).name,fieldList.get(i).label,fieldList.get(i).use,fieldList.get(i).operator,fieldList.get(i).operand,fieldList.get(i).type,fieldList.get(i).mode);
        }
        // Wrapped in an ArrayList because Arrays.asList is fixed-size, and parseFields later calls
        // clear on this list.
        fields=new ArrayList<>(Arrays.asList(myfield));
    }
    @XmlElement(name="field")
    private void setFieldArray(Field[] fieldArray){
        fields=new ArrayList<>(Arrays.asList(fieldArray));
    }
    private int getEveryXLines(){
        return everyXLines;
    }
    @XmlAttribute(name="every_x_lines")
    public final void setEveryXLines(int everyXLines){
        this.everyXLines=everyXLines;
    }
    private boolean getSkipFirstLine(){
        return skipFirstLine;
    }
    /**
     *Option to skip first line of a datasource file
     *
     * @param skipFirstLine
     */
    public final void setSkipFirstLine(boolean skipFirstLine)
    {
        // Only a real change moves firstLineToRead, so repeated calls are harmless. Starting from
        // 0, true gives 1, true again keeps 1, and false returns to 0.
        if(skipFirstLine && !this.skipFirstLine)
        {
            firstLineToRead++;
        }
        if(!skipFirstLine && this.skipFirstLine)
        {
            firstLineToRead--;
        }
        EtlRun.log(2,linePrefix,firstLineToRead);
        this.skipFirstLine=skipFirstLine;
    }
    private boolean getScriptCreationUse(){
        return scriptCreationUse;
    }
    /**
    *Set whether an SQL script is created
    */
    public final void setScriptCreationUse(boolean scriptCreationUse){
        this.scriptCreationUse=scriptCreationUse;
    }    
    /**
     * Get the last raw data id inserted inside the database
     *
     * @return
     */
    private int getLastRawDataId()
    {
      return lastRawDataId;
    }
    private void setLastRawDataId(int lastRawDataId)
    {
      this.lastRawDataId=lastRawDataId;
    }
    /**
     * Get the number of rejected lines
     *
     * @return
     */
    private int getRejectedLines()
    {
      return rejectedLines;
    }
    private void setLogDate(Date logDate)
    {
        this.logDate=logDate;
    }
    private Date getLogDate()
    {
        return logDate;
    }
    /**
     * Set the number of rejected lines
     * @param rejectedLines
     */
    private void setRejectedLines(int rejectedLines)
    {
        this.rejectedLines=rejectedLines;
    }
    /**
     * Set the name of the EtlTool
     *
     * @param etltoolName
     */
    @XmlAttribute(name="etltool_name")
    public final void setEtltoolName(String etltoolName)
    {
        // Stored in lower case with the default locale because the name becomes the table name,
        // the .log and .sql file names, and a literal in generated SQL. PostgreSQL folds unquoted
        // identifiers to lower case, so the stored name matches the created table. A null argument
        // throws NullPointerException.
        this.etltoolName=etltoolName.toLowerCase(Locale.getDefault());
    }
    /**
     * Get the first line to read byt the EtlTool
     * @return
     */
    public final int getFirstLineToRead()
    {
        return firstLineToRead;
    }
    /**
     * Set the first line to read by the EtlTool
     *
     * @param firstLineToRead
     */
    @XmlAttribute(name="first_line_to_read")
    public final void setFirstLineToRead(int firstLineToRead)
    {
        this.firstLineToRead=firstLineToRead;
    }
    /**
     * Get the directory path of the datasource
     * @return
     */
    public final String getEtltoolDirectory()
    {
        return etltoolDirectory;
    }
    /**
     * Set the directory path of the datasource
     *
     * @param etltoolDirectory
     */
    @XmlAttribute(name="etltool_directory")
    public final void setEtltoolDirectory(String etltoolDirectory)
    {
        this.etltoolDirectory=etltoolDirectory;
    }
    /**
     * Get the current format of the date
     *
     * @return
     */
    public final String getDateFormat()
    {
        return etltoolDateFormat;
    }
    /**
     * Set the format of the date
     *
     * @param etltoolDateFormat
     */
    @XmlAttribute(name="etltool_date_format")
    public final void setEtltoolDateFormat(String etltoolDateFormat)
    {
        this.etltoolDateFormat=etltoolDateFormat;
    }
    private String getFloatPrecision(){
        return floatPrecision;
    }
    /**
     * Set the format for float numbers of the datasource
     * @param floatPrecision
     */
    @XmlAttribute(name="float_precision")
    public final void setFloatPrecision(String floatPrecision){
        this.floatPrecision=floatPrecision;
    }
    public final String getLastFileRead()
    {
        return lastFileRead;
    }
    /**
     * Set the last datasource file read by the EtlTool
     *
     * @param lastFileRead
     */
    @XmlAttribute(name="last_file_read")
    public final void setLastFileRead(String lastFileRead)
    {
        this.lastFileRead=lastFileRead;
    }
    public final String getEtltoolName()
    {
        return etltoolName;
    }
    private String getScriptCreationMode(){
        return scriptCreationMode;
    }
    @XmlAttribute(name="script_creation_mode")
    public final void setScriptCreationMode(String scriptCreationMode){
        this.scriptCreationMode=scriptCreationMode;
    }
    private boolean allValuesEmpty()
    {
        // True only when every label is exactly empty. An empty field list also gives true, and a
        // null label counts as non-empty because "".equals(null) is false.
        int fieldNr=fields.size();
        for(int i=0;i < fieldNr;i++)
        {
            Field field=fields.get(i);
            if(!"".equals(field.label)) {
                return false;
            }
        }
        return true;
    }
    /**
     * Check if a used field exists from the given index
     *
     * @param fieldIndex
     * @return
     */
    private boolean hasUsedFieldFrom(int fieldIndex)
    {
        // Only use "yes" counts; fields with use date or entity are ignored even though they
        // produce columns. createRawData passes the current index, and that index is included in
        // the scan.
        int fieldnr=fields.size();
        for(int i=fieldIndex;i<fieldnr;i++)
        {
            Field field=fields.get(i);
            if(valueYes.equals(field.use))
            {
                return true;
            }
        }
        return false;
    }
    /**
     * Accepts ASCII letters and digits only. Accented letters, spaces and punctuation fail, which
     * is why parseFields turns them into underscores. The && terms bind before ||, so the digit
     * range is a separate alternative.
     */
    private static boolean isAlphanumeric(char value){
        if(((value >= 'a') && (value <= 'z')) || ((value >= 'A') && (value <= 'Z')) ||
          (value >= '0') && (value <= '9'))
        {
            return true;
        }
        return false;
    }
    /**
    *Check if the current character is a value character, if true then it is part of an already existing label
    */
    private static boolean isValueChar(char currentChar){
        // Any character outside the set ; ) ! = < > and space counts. resolvePart uses this to
        // find where the number inside field(...) ends, so field(12) stops at the closing
        // parenthesis.
        if(!";)!=<> ".contains(String.valueOf(currentChar))){
            return true;
        }
        return false;
    }
    /**
     * Check if the current String contains a function call ( max(,f1,f3) )
     * @param functionCheck
     * @return
     */
    private static boolean containsFunctionCall(String functionCheck){
        // A plain substring test with the opening parenthesis attached, so sin( also matches
        // inside asin(, and a name anywhere in the text is enough. The list holds the same names
        // that resolvePart tests inline.
        String [] functions={"plus(","minus(","divide(","multiply(","max(","min(","avg(","dist(","round(","ceil(","floor(","square(","pow(","exp(","log(","asin(","sin(","acos(","cos(","atan(","tan(","abs(","inv(","replace(","if(","fact("};
        int functionNr=functions.length;
        for(int i=0;i<functionNr;i++){
            if(functionCheck.contains(functions[i])){
                return true;
            }
        }
        return false;
    }
    private static String[] splitBySeparator(String field)
    {
        String [] fieldTab=null;
        // Separators are tried in table order (tab, then semicolon, then pipe), and the first one
        // present splits the whole line: "a;b" gives ["a","b"]. Null is returned when none occurs.
        // String.split drops trailing empty strings, so "a;b;" also gives two entries.
        for(int i=0;i<separators.length;i++)
        {
            String separator=String.valueOf(separators[i]);
            if(field.contains(separator))
            {
                fieldTab=field.split(separator);
                break;
            }
        }
        return fieldTab;
    }
    /**
     * Get all fields from the header line of the datasource
     *
     * @param firstLine
     */
    private void parseFields(String firstLine){
        String [] withSeparator=null;
        int fieldNr=0;
        fields.clear();
        // Quotes are stripped from the header before splitting so they end up in neither labels
        // nor names.
        if(firstLine != null && !"".equals(firstLine)){
            firstLine=firstLine.replace("'","");
            firstLine=firstLine.replace("\"","");
            withSeparator=splitBySeparator(firstLine);
        }
        // A non-empty header with no separator becomes a single column.
        if(withSeparator == null && !(firstLine == null || "".equals(firstLine))){
            withSeparator=new String [1];
            withSeparator[0]=firstLine;
        }
        // A null or empty header leaves fieldNr at 0, so the list stays cleared and no fields
        // exist.
        if(withSeparator != null){
            fieldNr=withSeparator.length;
        }
        for(int i=0;i < fieldNr;i++){
            String currentLabel=withSeparator[i];
            char [] chars=currentLabel.toCharArray();
            int len=currentLabel.length();
            // Builds a column name by replacing every non-alphanumeric character with an
            // underscore, while the label keeps the raw text. "Unit price (EUR)" gives the name
            // "Unit_price__EUR_".
            for(int j=0;j < len;j++){
                if(isAlphanumeric(currentLabel.charAt(j))){
                    chars[j]=currentLabel.charAt(j);
                }else{
                    chars[j]='_';
                }
            }            
            String name=new String(chars);
            // Every header column starts as a used text data field with operator and operand
            // "none". detectFieldTypes can later change use, type and mode.
            fields.add(new Field(name,withSeparator[i],valueYes,valueNone,valueNone,typeText,typeData));
            EtlRun.log(1,i," ",name," ",withSeparator[i]);
        }
    }
    /**
     * From an datasource file get fields for thee EtlTool
     *
     * @param fileName
     * @throws IOException
     */
    public final void loadDataFile(String fileName) 
      throws IOException
      {
        // lineNr is the index of the header line; the loop below stops when i reaches it.
        int lineNr=firstLineToRead;
        int i=0;
        // The chooser's current directory becomes the datasource directory, so this call needs the
        // chooser created by the window constructor.
        etltoolDirectory=fileChooser.getCurrentDirectory().toString();
        this.lastFileRead=fileName;
        // The path is the directory and file name joined with the platform separator.
        // readFileAndInsert joins the same two fields later, so both must describe the same file.
        try(FileInputStream is=new FileInputStream(etltoolDirectory+FileSystems.getDefault().getSeparator()+lastFileRead);
            InputStreamReader input=new InputStreamReader(is);
            BufferedReader reading=new BufferedReader(input);){            
            String firstLine;
            //Ignore the lines before the first line to read
            while((firstLine=reading.readLine()) != null && i < lineNr){
                EtlRun.log(0,firstLine," ",i);
                i++;
            }            
            parseFields(firstLine);
        }catch(FileNotFoundException fe){
          EtlRun.log(2,"Impossible to read the file " ,this.lastFileRead);
          throw fe;
        }catch(IOException io){
          EtlRun.log(2,readErrorMessage);
          throw io;
        }        
        // i is the number of lines actually skipped, so a file with fewer lines pulls the value
        // down. firstLineToRead 5 on a 3-line file becomes 3.
        firstLineToRead=i;
        EtlRun.log(1,linePrefix,firstLineToRead);
    }
    /**
     * Name the fields by index
     */
    public final void nameFieldsByIndex(){
        //Field numbering starts at 1
        if(!skipFirstLine) {
            // When the first line is not skipped, the parsed line was data rather than a header,
            // and its text would make poor column names. Positional names replace them: three
            // fields become field_1, field_2 and field_3.
            int i=0;
            int fieldNr=fields.size();
            while(i < fieldNr){
                Field field=fields.get(i);
                i++;
                field.name="field_"+i;
            }
        }
    }
    /**
     * A value counts as a date-time when it is 8 to 19 characters long, holds at least two ':' or
     * '/' characters, and no other field already has use date. A 10-character value with two
     * slashes passes. A value with dashes only fails, and so does a short one such as 10:30.
     */
    private boolean looksLikeDateTime(String data, boolean dateExists, int fieldIndex){
        int dataLen=data.length();
        int nbTwoPoints=0;
        int fieldNr=fields.size();
        // The dateExists argument is overwritten when another field is already the date, so a
        // caller's false cannot override an existing date field.
        for(int j=0;j<fieldNr;j++){
            if(j != fieldIndex){
                Field f=fields.get(j);
                if(typeDate.equals(f.use)){
                    dateExists=true;
                }
            }
        }
        int x;
        for(x=0;x < dataLen;x++){
            if((data.charAt(x) == ':') || (data.charAt(x) == '/')){
                nbTwoPoints++;
            }
        }
        // After the loop x equals the value's length, so these bounds test the length.
        if(x >= 8 && x < 20 && nbTwoPoints > 1 && !dateExists){
            return true;
        }
        return false;
    }
    /**
     * Set proper type for a field
     */
    public final void detectFieldTypes(){
        // Two independent picks in one loop: the first field whose label looks like a date-time
        // becomes the date, and the first field that is not the date becomes the entity. Labels
        // holding a name, a date-like value and a number give entity, date and an untouched text
        // field. With the date first, the second field becomes the entity.
        boolean dateExists=false,entityExists=false;
        int fieldnr=fields.size();
        for(int i=0;i < fieldnr;i++){
            Field f=fields.get(i);
            String data=f.label;
            EtlRun.log(1," ",data," ");
            // Fields with a null label are left as they are.
            if(data != null){
                //The first field that looks like a date is the date field
                if(!dateExists){
                    dateExists=looksLikeDateTime(f.label,dateExists,i);
                    if(dateExists){
                        f.use=typeDate;
                        f.type=typeDate;
                        f.mode=typeData;
                    }
                }
                //The first field that is not the date is the entity
                if(!entityExists){
                    // Checked after the date test, so a field marked as date in this iteration is
                    // not also taken as the entity.
                    if(!typeDate.equals(f.use)){
                      f.use=useEntity;
                      f.type=typeText;
                      f.mode=typeData;
                      entityExists=true;
                    }
                }
                EtlRun.log(1," ",f.use," ");
            }
        }
    }
    /**
     * Create the entities_groups table if it does not exist inside the database
     */
    private void createEntitiesGroupsTable()
    {
        // Nothing is attempted without a connection.
        if(connection != null){
            String createTableQuery=null;
            // The statements run in order inside one try. The first SQLException, for example for
            // an existing table, ends the block, and the remaining statements, including the
            // index, are not run.
            try(Statement statement=getConnection().createStatement()){
                if(DatabaseHelper.isPostgres()){
                  createTableQuery="CREATE TABLE entities_groups(entities_group_id INTEGER NOT NULL, entities_group_name text NOT NULL, CONSTRAINT pk_entities_group_id PRIMARY KEY (entities_group_id), CONSTRAINT un_entities_group_name UNIQUE (entities_group_name)) WITHOUT OIDS;";
                  statement.executeUpdate(createTableQuery);
                  // The owner is the user setting read through DatabaseHelper.getSetting, not the
                  // databaseUser field.
                  statement.executeUpdate("ALTER TABLE entities_groups OWNER TO "+DatabaseHelper.getSetting("user")+";");
                }
                // MySQL is detected here from the url setting text rather than through isMysql. A
                // URL containing "mysql" anywhere selects the AUTO_INCREMENT form.
                if(DatabaseHelper.getSetting("url").toLowerCase(Locale.getDefault()).contains("mysql")){
                    createTableQuery="CREATE TABLE entities_groups(entities_group_id INTEGER NOT NULL AUTO_INCREMENT, entities_group_name VARCHAR(128) NOT NULL, CONSTRAINT pk_entities_group_id PRIMARY KEY (entities_group_id), CONSTRAINT un_entities_group_name UNIQUE (entities_group_name));";
                    statement.executeUpdate(createTableQuery);
                }
                // The index statement is sent for both dialects after the table statement.
                String indexQuery="CREATE INDEX idx_entities_groups ON entities_groups USING btree(entities_group_name);";
                statement.executeUpdate(indexQuery);
            }catch (SQLException se){
                EtlRun.log(0,"Table entities_groups is created");
                EtlRun.log(2,"entities_groups index created");
            }
        }
    }
    /**
    *Create the entities_to_groups table if it does not exit inside the database
    */
    private void createEntitiesToGroupsTable(){
        if(connection != null){
            String createTableQuery=null;
            try(Statement statement=getConnection().createStatement()){
                if(DatabaseHelper.isPostgres()){
                    // The foreign keys reference entities_groups and entities, so this table can
                    // only be created once both exist. loadFromXml creates them in that order.
                    createTableQuery="CREATE TABLE entities_to_groups(entities_group_id INTEGER NOT NULL, entity_id integer NOT NULL, CONSTRAINT pk_entities_to_groups PRIMARY KEY (entities_group_id, entity_id), CONSTRAINT fk_entities_group_id FOREIGN KEY (entities_group_id) REFERENCES entities_groups (entities_group_id) MATCH SIMPLE ON UPDATE NO ACTION ON DELETE NO ACTION, CONSTRAINT fk_entity_id FOREIGN KEY (entity_id) REFERENCES entities (entity_id) MATCH SIMPLE ON UPDATE NO ACTION ON DELETE NO ACTION, CONSTRAINT un_entities_to_groups_id UNIQUE (entities_group_id, entity_id)) WITHOUT OIDS;";
                    statement.executeUpdate(createTableQuery);
                    statement.executeUpdate("ALTER TABLE entities_to_groups OWNER TO "+DatabaseHelper.getSetting("user")+";");
                }
                if(DatabaseHelper.isMysql()){
                    createTableQuery="CREATE TABLE entities_to_groups(entities_group_id INTEGER NOT NULL AUTO_INCREMENT, entity_id integer NOT NULL, CONSTRAINT pk_entities_to_groups PRIMARY KEY (entities_group_id, entity_id), CONSTRAINT fk_entities_group_id FOREIGN KEY (entities_group_id) REFERENCES entities_groups (entities_group_id) MATCH SIMPLE ON UPDATE NO ACTION ON DELETE NO ACTION, CONSTRAINT fk_entity_id FOREIGN KEY (entity_id) REFERENCES entities (entity_id) MATCH SIMPLE ON UPDATE NO ACTION ON DELETE NO ACTION, CONSTRAINT un_entities_to_groups_id UNIQUE (entities_group_id, entity_id));";
                    statement.executeUpdate(createTableQuery);
                }
            }catch(SQLException sqle){
                EtlRun.log(0,"Table entities_to_groups is created");
            }
        }
    }
    /**
     * Create the raw data table of the EtlTool with its index and constraints
     */
    private void createRawDataTable(){
        // Builds the CREATE TABLE text in pieces. The raw_data_id, entity_id and date columns are
        // fixed, one column follows for each field with use "yes", and the key constraints come
        // last. Fields with use date or entity feed the fixed columns and get no column of their
        // own.
        if(connection != null){
            StringBuilder createTableQuery=null,createIndexQuery=null;
            Statement stmt=null;
            try{
              stmt=getConnection().createStatement();
              createIndexQuery=new StringBuilder("");
              if(DatabaseHelper.isPostgres()){
                createTableQuery=new StringBuilder("CREATE TABLE ").append(etltoolName).append("(raw_data_id SERIAL,entity_id INTEGER NOT NULL,date TIMESTAMP WITHOUT TIME ZONE NOT NULL,");
              }
              if(DatabaseHelper.isMysql()){
                createTableQuery=new StringBuilder("CREATE TABLE ").append(etltoolName).append("(raw_data_id INTEGER NOT NULL AUTO_INCREMENT,entity_id INTEGER NOT NULL,date TIMESTAMP NOT NULL,");
              }
              // Example: on PostgreSQL, fields v1 (yes, numeric) and v2 (yes, text) add "v1
              // NUMERIC,v2 TEXT," and build the index list ",v1,v2", which is later appended after
              // entity_id,date.
              int fieldNr=fields.size();
              for(int i=0;i < fieldNr;i++){
                  Field curField=fields.get(i);
                  if(valueYes.equals(curField.use)){
                      createTableQuery.append(curField.name);
                      if(typeText.equals(curField.type)){
                        if(DatabaseHelper.isPostgres()){
                            createTableQuery.append(" TEXT,");
                        }
                        if(DatabaseHelper.isMysql()){
                            createTableQuery.append(" VARCHAR(128),");
                        }
                      }
                      if(typeDate.equals(curField.type)){
                        if(DatabaseHelper.isPostgres()){
                            createTableQuery.append(" TIMESTAMP WITHOUT TIME ZONE NOT NULL,");
                        }
                        if(DatabaseHelper.isMysql()){
                            createTableQuery.append(" TIMESTAMP NOT NULL,");
                        }
                      }
                      if(typeNumeric.equals(curField.type)){
                        createTableQuery.append(" NUMERIC,");
                      }
                      //index column names are separated by a comma
                      createIndexQuery.append(",").append(curField.name);                 
                  }
              }
              if(DatabaseHelper.isPostgres()){
                  createTableQuery.append("CONSTRAINT pk_").append(etltoolName).append("_raw_data_id PRIMARY KEY (raw_data_id), CONSTRAINT fk_").append(etltoolName).append("_entity_id FOREIGN KEY (entity_id) REFERENCES entities (entity_id) MATCH SIMPLE ON UPDATE NO ACTION ON DELETE NO ACTION) WITHOUT OIDS;");
              }
              if(DatabaseHelper.isMysql()){
                  createTableQuery.append("CONSTRAINT pk_").append(etltoolName).append("_raw_data_id PRIMARY KEY (raw_data_id), CONSTRAINT fk_").append(etltoolName).append("_entity_id FOREIGN KEY (entity_id) REFERENCES entities (entity_id) MATCH SIMPLE ON UPDATE NO ACTION ON DELETE NO ACTION);");
              }
              EtlRun.log(0,createTableQuery);
              stmt.executeUpdate(createTableQuery.toString());
              if(DatabaseHelper.isPostgres()){
                  stmt.executeUpdate(new StringBuilder("ALTER TABLE ").append(etltoolName).append(" OWNER TO ").append(DatabaseHelper.getSetting("user")).append(";").toString());
              }
            }catch ( SQLException sqlex){
              EtlRun.log(0,"Table ",etltoolName," is created");
            }
            try
            {
              // PostgreSQL gets an explicit table_id: 1 on an empty table, otherwise the current
              // maximum plus one. MySQL relies on AUTO_INCREMENT.
              if (DatabaseHelper.isPostgres())
                stmt.executeUpdate("INSERT INTO etltool_tables(table_id, table_name) VALUES((SELECT CASE WHEN COUNT(table_id)=0 THEN 1 ELSE MAX(table_id)+1 END FROM etltool_tables),'" + this.etltoolName + "');");
              if (DatabaseHelper.isMysql())
                stmt.executeUpdate("INSERT INTO etltool_tables(table_name) VALUES('" + this.etltoolName + "');");
            }
            catch (SQLException sqle)
            {
              EtlRun.log(1,this.etltoolName, " inserted inside etltool_tables");
            }
            try
            {
              // The trigger fires on etltool_tables and calls fct_delete_etltool_table_line with
              // this tool's name. As createEtltoolTablesTable defines that function, it removes
              // the tool's row and drops the trigger once pg_tables no longer lists the table.
              stmt.executeUpdate("CREATE TRIGGER tger_delete_" + this.etltoolName + "_table\nBEFORE INSERT OR UPDATE\nON etltool_tables\nFOR EACH ROW\nEXECUTE PROCEDURE fct_delete_etltool_table_line('" + this.etltoolName + "');\n");
            }
            catch (SQLException sqlex)
            {
              logger.info("");
            }
            StringBuilder indexQuery=new StringBuilder("CREATE ");
            // With dataLinesUnique the index is created UNIQUE, so the database refuses a second
            // row with the same entity_id, date and used field values.
            if(dataLinesUnique){
                indexQuery.append("UNIQUE ");
            }
            try{
              indexQuery.append("INDEX idx_").append(etltoolName).append("_raw_data ON ").append(etltoolName).append(" USING btree (entity_id,date").append(createIndexQuery.toString()).append(");");
              stmt.executeUpdate(indexQuery.toString());
              EtlRun.log(2,indexQuery);
            }catch (SQLException sqlex){
            }
            // A named UNIQUE constraint is added as well. Entity fields map to entity_id, the date
            // field to date, and other fields to their own names; fields with use "no" or named
            // raw_data_id are left out.
            if(dataLinesUnique){
                try{
                    int fieldnr=instance.fields.size();
                    StringBuilder alterTable=new StringBuilder("ALTER TABLE ").append(etltoolName).append(" ADD CONSTRAINT un_").append(etltoolName).append("_raw_data UNIQUE(");
                    for(int i=0;i < fieldnr;i++){
                        Field f=instance.fields.get(i);
                        if(!rawDataIdName.equals(f.name) && !valueNo.equals(f.use)){
                            if(useEntity.equals(f.use)){
                                alterTable.append(entityIdName);
                            }else{
                                if(typeDate.equals(f.use)){
                                    alterTable.append("date");
                                }else{
                                    alterTable.append(f.name);
                                }
                            }
                        }
                        if(i < fieldnr-1){
                            alterTable.append(",");
                        }
                    }
                    alterTable.append(");");
                    stmt.executeUpdate(alterTable.toString());
                    EtlRun.log(1,alterTable);
                }catch(SQLException sqlex){
                }
            }
            DatabaseHelper.close(stmt);
        }else{
            EtlRun.log(2,connectErrorMessage);
        }
    }
    /**
    *Create the entity table if it does not exist inside the database
    */
    private void createEntitiesTable(){
        if(connection != null){
            String createTableQuery=null;
            try(Statement statement=getConnection().createStatement()){
                if(DatabaseHelper.isPostgres()){
                    // entity_id has no AUTO_INCREMENT on PostgreSQL, so insertEntity computes each
                    // id itself.
                    createTableQuery="CREATE TABLE entities(entity_id integer NOT NULL,entity_name text, CONSTRAINT pk_entity_id PRIMARY KEY (entity_id), CONSTRAINT un_entity_name UNIQUE (entity_name)) WITHOUT OIDS;";
                    statement.executeUpdate(createTableQuery);
                    statement.executeUpdate("ALTER TABLE entities OWNER TO "+DatabaseHelper.getSetting("user")+";");
                }
                if(DatabaseHelper.isMysql()){
                    createTableQuery="CREATE TABLE entities(entity_id integer NOT NULL AUTO_INCREMENT,entity_name VARCHAR(128), CONSTRAINT pk_entity_id PRIMARY KEY (entity_id), CONSTRAINT un_entity_name UNIQUE (entity_name));";
                    statement.executeUpdate(createTableQuery);
                }
                String indexQuery="CREATE INDEX idx_entities ON entities USING btree (entity_name);";
                statement.executeQuery(indexQuery);
            }catch (SQLException se)
            {
                EtlRun.log(0,"Table entities is created");
                EtlRun.log(2,"Index for entities is created");
            }
        }else {
            EtlRun.log(2,connectErrorMessage);
        }
    }
    /**
    *Create the etltool_tables table if it does not exist inside the database
    */
    private void createEtltoolTablesTable()
    {
        if(connection != null){
            String createTableQuery=null;
            try(Statement statement=getConnection().createStatement()){
                if(DatabaseHelper.isPostgres()){
                    // table_name carries a UNIQUE constraint, so registering a tool already listed
                    // fails. The registering code catches that failure and only logs it.
                    createTableQuery="CREATE TABLE etltool_tables(table_id integer NOT NULL, CONSTRAINT pk_table_id PRIMARY KEY (table_id), CONSTRAINT un_table_name UNIQUE (table_name), table_name text) WITHOUT OIDS;";
                    statement.executeUpdate(createTableQuery);
                    statement.executeUpdate(DatabaseHelper.joinSql("ALTER TABLE etltool_tables OWNER TO ",DatabaseHelper.getSetting("user"),";"));
                    // The PL/pgSQL function counts the pg_tables rows whose name matches the
                    // trigger argument. When none remain, it deletes that name from etltool_tables
                    // and drops the tool's trigger. It returns NEW, so the insert or update that
                    // fired it goes ahead.
                    createTableQuery=DatabaseHelper.joinSql("CREATE OR REPLACE FUNCTION fct_delete_etltool_table_line()\nRETURNS trigger AS\n$BODY$DECLARE\nvar integer;\nBEGIN\n","var = (SELECT COUNT(*) FROM pg_tables WHERE tablename LIKE TG_ARGV[0]);\nIF var = 0 THEN\n  DELETE FROM ETLTOOL_TABLES WHERE TABLE_NAME LIKE TG_ARGV[0];\n","  EXECUTE 'DROP TRIGGER tger_delete_'||TG_ARGV[0]||'_table ON ETLTOOL_TABLES';\nEND IF;\nRETURN NEW;\nEND;$BODY$\nLANGUAGE 'plpgsql' VOLATILE;\n",";");
                    statement.executeUpdate(createTableQuery);
                    statement.executeUpdate(DatabaseHelper.joinSql("ALTER FUNCTION fct_delete_etltool_table_line() OWNER TO ",DatabaseHelper.getSetting("user"),";"));
                    // Execute rights go to the same configured user that owns the function.
                    statement.executeUpdate(DatabaseHelper.joinSql("GRANT EXECUTE ON FUNCTION fct_delete_etltool_table_line() TO ",DatabaseHelper.getSetting("user"),";"));
                }
                if(DatabaseHelper.isMysql()){
                    createTableQuery="CREATE TABLE etltool_tables(table_id integer NOT NULL AUTO_INCREMENT, CONSTRAINT pk_table_id PRIMARY KEY (table_id), CONSTRAINT un_table_name UNIQUE (table_name), table_name VARCHAR(128));";
                    statement.executeUpdate(createTableQuery);
                }
            }catch (SQLException se){
                EtlRun.log(0,"Table etltool_tables is created");
            }
        }else {
            EtlRun.log(2,connectErrorMessage);
        }
    }
    /**
     * Create a new entity inside the database
     * @param entity
     */
    private void insertEntity(String entity){
        if(connection != null){
            // createRawData calls this for every line. An entity that already exists breaks the
            // UNIQUE constraint on entity_name, and that SQLException is swallowed below, so each
            // name is stored only once.
            try{
                if(entity != null){
                    // The name is trimmed so that "North" and " North " map to one row.
                    // createRawData trims the same way when it binds the id.
                    String toInsert=entity.trim();
                    if(DatabaseHelper.isPostgres()){
                        // On PostgreSQL the next id is computed inside the insert itself: 1 on an
                        // empty table, otherwise the current maximum plus one.
                        String insertEntity="INSERT INTO entities(entity_id,entity_name) VALUES((SELECT CASE WHEN COUNT(entity_id)=0 THEN 1 ELSE MAX(entity_id)+1 END FROM entities),?);";
                        try(PreparedStatement stmt=getConnection().prepareStatement(insertEntity)){
                            stmt.setString(1,toInsert);
                            stmt.execute();
                        }
                        EtlRun.log(2,insertEntity);
                    }
                    if(DatabaseHelper.isMysql()){
                        String insertEntity="INSERT INTO entities(entity_name) VALUES(?);";
                        try(PreparedStatement stmt=getConnection().prepareStatement(insertEntity)){
                            stmt.setString(1,toInsert);
                            stmt.execute();
                        }
                        EtlRun.log(2,insertEntity);
                    }
                }
            }catch (SQLException sqle){
            }
        }else {
            EtlRun.log(2,connectErrorMessage);
        }
    }
    /**
     * Write a message into the EtlTool log file
     *
     * @param errorMessage
     */
    private void writeLogLine(String errorMessage)
    {
      try
      {
        PrintWriter pw=null;
        // The log sits next to the datasource files and is named after the tool plus .log.
        // FileWriter appends when the file exists and creates it otherwise.
        File file=new File(this.etltoolDirectory + FileSystems.getDefault().getSeparator() + 
          this.etltoolName + ".log");
        FileWriter fw=new FileWriter(file, file.exists());
        try(BufferedWriter bw=new BufferedWriter(fw))
        {
          pw=new PrintWriter(bw);
          EtlRun.log(2,"Date format ", instance.etltoolDateFormat, " in EtlToolLog");
          if ((errorMessage != null) && (!"".equals(errorMessage)))
          {
            // The timestamp uses the tool's date format, with " HH:mm:ss" added when the format
            // lacks it: dd/MM/yyyy becomes dd/MM/yyyy HH:mm:ss.
            DateFormat formatter=new SimpleDateFormat(instance.etltoolDateFormat);
            if (!instance.etltoolDateFormat.contains("HH:mm:ss")) {
              formatter=new SimpleDateFormat(instance.etltoolDateFormat + " HH:mm:ss");
            }
            // logDate is set by the first message and then reused, so every line written before
            // setLogDate(null) carries the same time. loadFromXml resets it for each file and
            // measures elapsed time from it.
            if (instance.logDate == null) {
              instance.logDate = new Date();
            }
            String result=formatter.format(instance.logDate);
            pw.println(result + " " + errorMessage);
          }
          else
          {
            // A null or empty message writes an empty line, which loadFromXml uses to separate
            // files.
            pw.println("");
          }
        }
        catch (IOException e)
        {
          EtlRun.log(2,readErrorMessage);
          throw e;
        }finally
        {
          // The try-with-resources has already closed the BufferedWriter. These extra closes cover
          // the PrintWriter and the underlying FileWriter as well.
          if (null != pw)
            closeQuietly(pw);
          closeQuietly(fw);
        }
      }
      catch (IOException e)
      {
        // IOExceptions leave as unchecked throws through sneakyThrow. Callers in the reading loop
        // need no throws clause, but a failed log write still ends them.
        throw sneakyThrow(e);
      }
    }
    /**
    *Append a query to the SQL script file of the given table
    *
    */
    private void writeSqlScript(String query,String tableName) throws IOException{
        PrintWriter pw=null;
        // One .sql file per target table in the datasource directory, appended to across lines and
        // across runs.
        File file=new File(etltoolDirectory + FileSystems.getDefault().getSeparator() + tableName + ".sql");
        FileWriter fw=new FileWriter(file,file.exists());
        try(BufferedWriter bw=new BufferedWriter(fw)){                
            pw=new PrintWriter(bw);
            // An opening parenthesis followed by a comma, which appears when the first column
            // produced no text, is collapsed to the parenthesis.
            pw.println(query.replace("(,","("));
        }catch(IOException io){
            EtlRun.log(1,readErrorMessage);
            throw io;
        }finally{
            if(null != pw){
                closeQuietly(pw);
            }
            closeQuietly(fw);
        }
    }
    /**
     * The apply helpers share one contract. They return null when the operator is not theirs or
     * when the result was written to result.value, and a ParseResult with a nonzero code when the
     * operand count or a number is wrong. Because success also returns null, callers keep trying
     * the remaining helpers, which ignore names not their own. Math.round gives a long that
     * Double.toString widens, so "2.6" becomes "3.0".
     */
    private static ParseResult applyRound(String operator, StringHolder result, String [] operands){
        if("round".equals(operator)){
            // Every one-operand helper returns code 44 for a wrong count. The two-operand helpers,
            // and replace, return 45.
            if(operands.length != 1){
                return new ParseResult(44,null);
            }else{
                try{
                    result.value=Double.toString(Math.round(Double.parseDouble(operands[0])));
                }catch(NumberFormatException nfe){
                    return new ParseResult(25,null);
                }
            }
        }
        return null;
    }
    /**
     * Example: "2.1" gives "3.0" and "-2.1" gives "-2.0".
     */
    private static ParseResult applyCeil(String operator, StringHolder result, String [] operands){
        if("ceil".equals(operator)){
            if(operands.length != 1){
                return new ParseResult(44,null);
            }else{
                try{
                    result.value=Double.toString(Math.ceil(Double.parseDouble(operands[0])));
                }catch(NumberFormatException nfe){
                    return new ParseResult(26,null);
                }
            }
        }
        return null;
    }
    /**
     * Example: "2.9" gives "2.0". A parse failure returns this helper's own code, as each helper
     * does.
     */
    private static ParseResult applyFloor(String operator, StringHolder result, String [] operands){
        if("floor".equals(operator)){
            if(operands.length != 1){
                return new ParseResult(44,null);
            }else{
                try{
                    result.value=Double.toString(Math.floor(Double.parseDouble(operands[0])));
                }catch(NumberFormatException nfe){
                    return new ParseResult(27,null);
                }
            }
        }
        return null;
    }
    /**
     * Computes the square root, not the square: "9" gives "3.0". A negative input gives "NaN" with
     * no error code.
     */
    private static ParseResult applySquare(String operator, StringHolder result, String [] operands){
        if("square".equals(operator)){
            if(operands.length != 1){
                return new ParseResult(44,null);
            }else{
                try{
                    result.value=Double.toString(Math.sqrt(Double.parseDouble(operands[0])));
                }catch(NumberFormatException nfe){
                    return new ParseResult(28,null);
                }
            }
        }
        return null;
    }
    /**
     * Large inputs overflow to "Infinity" with no error code.
     */
    private static ParseResult applyExp(String operator, StringHolder result, String [] operands){
        if("exp".equals(operator)){
            if(operands.length != 1){
                return new ParseResult(44,null);
            }else{
                try{
                    result.value=Double.toString(Math.exp(Double.parseDouble(operands[0])));
                }catch(NumberFormatException nfe){
                    return new ParseResult(30,null);
                }
            }
        }
        return null;
    }
    /**
     * Natural logarithm. "0" gives "-Infinity" and negative values give "NaN"; neither is reported
     * as an error.
     */
    private static ParseResult applyLog(String operator, StringHolder result, String [] operands){
        if("log".equals(operator)){
            if(operands.length != 1){
                return new ParseResult(44,null);
            }else{
                try{
                    result.value=Double.toString(Math.log(Double.parseDouble(operands[0])));
                }catch(NumberFormatException nfe){
                    return new ParseResult(31,null);
                }
            }
        }
        return null;
    }
    /**
     * Arguments outside -1 to 1 give "NaN". The result is in radians, as for the other inverse
     * functions.
     */
    private static ParseResult applyAsin(String operator, StringHolder result, String [] operands){
        if("asin".equals(operator)){
            if(operands.length != 1){
                return new ParseResult(44,null);
            }else{
                try{
                    result.value=Double.toString(Math.asin(Double.parseDouble(operands[0])));
                }catch(NumberFormatException nfe){
                    return new ParseResult(32,null);
                }
            }
        }
        return null;
    }
    /**
     * The argument is taken in radians, as for cos and tan.
     */
    private static ParseResult applySin(String operator, StringHolder result, String [] operands){
        if("sin".equals(operator)){
            if(operands.length != 1){
                return new ParseResult(44,null);
            }else{
                try{
                    result.value=Double.toString(Math.sin(Double.parseDouble(operands[0])));
                }catch(NumberFormatException nfe){
                    return new ParseResult(33,null);
                }
            }
        }
        return null;
    }
    private static ParseResult applyAcos(String operator, StringHolder result, String [] operands){
        if("acos".equals(operator)){
            if(operands.length != 1){
                return new ParseResult(44,null);
            }else{
                try{
                    result.value=Double.toString(Math.acos(Double.parseDouble(operands[0])));
                }catch(NumberFormatException nfe){
                    return new ParseResult(34,null);
                }
            }
        }
        return null;
    }
    private static ParseResult applyCos(String operator, StringHolder result, String [] operands){
        if("cos".equals(operator)){
            if(operands.length != 1){
                return new ParseResult(44,null);
            }else{
                try{
                    result.value=Double.toString(Math.cos(Double.parseDouble(operands[0])));
                }catch(NumberFormatException nfe){
                    return new ParseResult(35,null);
                }
            }
        }
        return null;
    }
    private static ParseResult applyAtan(String operator, StringHolder result, String [] operands){
        if("atan".equals(operator)){
            if(operands.length != 1){
                return new ParseResult(44,null);
            }else{
                try{
                    result.value=Double.toString(Math.atan(Double.parseDouble(operands[0])));
                }catch(NumberFormatException nfe){
                    return new ParseResult(36,null);
                }
            }
        }
        return null;
    }
    private static ParseResult applyTan(String operator, StringHolder result, String [] operands){
        if("tan".equals(operator)){
            if(operands.length != 1){
                return new ParseResult(44,null);
            }else{
                try{
                    result.value=Double.toString(Math.tan(Double.parseDouble(operands[0])));
                }catch(NumberFormatException nfe){
                    return new ParseResult(37,null);
                }
            }
        }
        return null;
    }
    /**
     * Negates the value: "2.5" gives "-2.5".
     */
    private static ParseResult applyInv(String operator, StringHolder result, String [] operands){
        if("inv".equals(operator)){
            if(operands.length != 1){
                return new ParseResult(44,null);
            }else{
                try{
                    result.value=Double.toString(-1*Double.parseDouble(operands[0]));
                }catch(NumberFormatException nfe){
                    return new ParseResult(38,null);
                }
            }
        }
        return null;
    }
    /**
     * Example: "-4" gives "4.0".
     */
    private static ParseResult applyAbs(String operator, StringHolder result, String [] operands){
        if("abs".equals(operator)){
            if(operands.length != 1){
                return new ParseResult(44,null);
            }else{
                try{
                    result.value=Double.toString(Math.abs(Double.parseDouble(operands[0])));
                }catch(NumberFormatException nfe){
                    return new ParseResult(39,null);
                }
            }
        }
        return null;
    }
    /**
     * Works on an int: "5" gives "120", zero or a negative gives "1", and a decimal such as "5.0"
     * fails to parse. Inputs above 12 exceed the int range, and the product wraps around.
     */
    private static ParseResult applyFact(String operator, StringHolder result, String [] operands){
        if("fact".equals(operator)){
            if(operands.length != 1){
                return new ParseResult(44,null);
            }else{
                int fact=1,nr=0;
                try{
                    nr=Integer.parseInt(operands[0]);
                    while(nr > 0){
                        fact*=nr;
                        nr--;
                    }
                    result.value=Integer.toString(fact);
                }catch(NumberFormatException nfe){
                    return new ParseResult(46,null);
                }
            }
        }
        return null;
    }
    /**
     * There is no else here, but the early return keeps the parse from running on a wrong count.
     * Example: "2" and "3.5" give "5.5".
     */
    private static ParseResult applyPlus(String operator, StringHolder result, String [] operands){
        if("plus".equals(operator)){
            if(operands.length != 2){
                return new ParseResult(45,null);
            }
            try{
                result.value=Double.toString(Double.parseDouble(operands[0])+Double.parseDouble(operands[1]));
            }catch(NumberFormatException nfe){
                return new ParseResult(16,null);
            }
        }
        return null;
    }
    private static ParseResult applyMinus(String operator, StringHolder result, String [] operands){
        if("minus".equals(operator)){
            if(operands.length != 2){
                return new ParseResult(45,null);
            }
            try{
                result.value=Double.toString(Double.parseDouble(operands[0])-Double.parseDouble(operands[1]));
            }catch(NumberFormatException nfe){
                return new ParseResult(17,null);
            }
        }
        return null;
    }
    /**
     * A zero divisor is not rejected here: "1" and "0" give "Infinity". The divide operator in
     * createRawData, by contrast, rejects an operand of exactly "0".
     */
    private static ParseResult applyDivide(String operator, StringHolder result, String [] operands){
        if("divide".equals(operator)){
            if(operands.length != 2){
                return new ParseResult(45,null);
            }
            try{
                result.value=Double.toString(Double.parseDouble(operands[0])/Double.parseDouble(operands[1]));
            }catch(NumberFormatException nfe){
                return new ParseResult(18,null);
            }
        }
        return null;
    }
    private static ParseResult applyMultiply(String operator, StringHolder result, String [] operands){
        if("multiply".equals(operator)){
            if(operands.length != 2){
                return new ParseResult(45,null);
            }
            try{
                result.value=Double.toString(Double.parseDouble(operands[0])*Double.parseDouble(operands[1]));
            }catch(NumberFormatException nfe){
                return new ParseResult(19,null);
            }
        }
        return null;
    }
    /**
     * Compares numerically but returns the chosen operand text unchanged, so "2" and "10" give
     * "10", not "10.0". On a tie the second operand wins.
     */
    private static ParseResult applyMax(String operator, StringHolder result, String [] operands){
        if("max".equals(operator)){
            if(operands.length != 2){
                return new ParseResult(45,null);
            }else{
                try{
                    if(Double.parseDouble(operands[0]) > Double.parseDouble(operands[1])){
                        result.value=operands[0];
                    }else{
                        result.value=operands[1];
                    }
                }catch(NumberFormatException nfe){
                    return new ParseResult(21,null);
                }
            }
        }
        return null;
    }
    /**
     * Same as applyMax with the comparison reversed; on a tie the second operand wins.
     */
    private static ParseResult applyMin(String operator, StringHolder result, String [] operands){
        if("min".equals(operator)){
            if(operands.length != 2){
                return new ParseResult(45,null);
            }else{
                try{
                    if(Double.parseDouble(operands[0]) < Double.parseDouble(operands[1])){
                        result.value=operands[0];
                    }else{
                        result.value=operands[1];
                    }
                }catch(NumberFormatException nfe){
                    return new ParseResult(22,null);
                }
            }
        }
        return null;
    }
    /**
     * Arithmetic mean of the two operands: "1" and "4" give "2.5".
     */
    private static ParseResult applyAvg(String operator, StringHolder result, String [] operands){
        if("avg".equals(operator)){
            if(operands.length != 2){
                return new ParseResult(45,null);
            }else{
                try{
                    result.value=Double.toString((Double.parseDouble(operands[0])+Double.parseDouble(operands[1]))/2);
                }catch(NumberFormatException nfe){
                    return new ParseResult(23,null);
                }
            }
        }
        return null;
    }
    /**
     * Euclidean length of the two operands: "3" and "4" give "5.0".
     */
    private static ParseResult applyDist(String operator, StringHolder result, String [] operands){
        if("dist".equals(operator)){
            if(operands.length != 2){
                return new ParseResult(45,null);
            }else{
                try{
                    result.value=Double.toString(Math.sqrt(Math.pow(Double.parseDouble(operands[0])
                      ,2)+Math.pow(Double.parseDouble(operands[1])
                      ,2)));
                }catch(NumberFormatException nfe){
                    return new ParseResult(24,null);
                }
            }
        }
        return null;
    }
    /**
     * Raises the first operand to the second: "2" and "10" give "1024.0".
     */
    private static ParseResult applyPow(String operator, StringHolder result, String [] operands){
        if("pow".equals(operator)){
            if(operands.length != 2){
                return new ParseResult(45,null);
            }else{
                try{
                    result.value=Double.toString(Math.pow(Double.parseDouble(operands[0])
                      ,Double.parseDouble(operands[1])));
                }catch(NumberFormatException nfe){
                    return new ParseResult(29,null);
                }
            }
        }
        return null;
    }
    /**
     * Compares the whole current label with the first operand. On an exact match it overwrites the
     * label itself, not only the result: label "n/a" with replace(n/a;0) becomes "0". Otherwise
     * the result is the unchanged label.
     */
    private static ParseResult applyReplace(String operator, StringHolder result, String [] operands, Field field){
        if("replace".equals(operator)){
            if(operands.length != 2){
                return new ParseResult(45,null);
            }
            if(field.label.equals(operands[0])){
                field.label=operands[1];
                EtlRun.log(2,"replace(",operands[0],";",operands[1],")");
            }
            result.value=field.label;
        }
        return null;
    }
    /**
     * The condition text, such as "3==3", is split on the pattern's own text, and both sides must
     * parse as numbers. A missing right side throws ArrayIndexOutOfBoundsException, reported as
     * 45; unparsable numbers give 41.
     */
    private static ParseResult applyIfEquals(String [] operands, StringHolder result){
        // patternEq.toString() returns the regex source "==", used here as a literal substring.
        if(operands[0].contains(patternEq.toString())){
            try{
                String [] op=patternEq.split(operands[0]);
                if(Double.parseDouble(op[0]) == Double.parseDouble(op[1])){
                    result.value=operands[1];
                }else{
                    result.value=operands[2];
                }
            }catch(ArrayIndexOutOfBoundsException aioobe){
                return new ParseResult(45,null);
            }catch(NumberFormatException nfe){
                return new ParseResult(41,null);
            }
        }
        return null;
    }
    /**
     * For "5>=3" the sides 5 and 3 compare true, so the result takes the then-branch, operands[1];
     * otherwise it takes operands[2].
     */
    private static ParseResult applyIfGeq(String [] operands, StringHolder result){
        if(operands[0].contains(patternGeq.toString())){
            try{
                String [] op=patternGeq.split(operands[0]);
                if(Double.parseDouble(op[0]) >= Double.parseDouble(op[1])){
                    result.value=operands[1];
                }else{
                    result.value=operands[2];
                }
            }catch(NumberFormatException nfe){
                return new ParseResult(41,null);
            }
        }
        return null;
    }
    private static ParseResult applyIfLeq(String [] operands, StringHolder result){
        if(operands[0].contains(patternLeq.toString())){
            try{
                String [] op=patternLeq.split(operands[0]);
                if(Double.parseDouble(op[0]) <= Double.parseDouble(op[1])){
                    result.value=operands[1];
                }else{
                    result.value=operands[2];
                }
            }catch(NumberFormatException nfe){
                return new ParseResult(41,null);
            }
        }
        return null;
    }
    /**
     * Conditions holding ">=" are excluded. Otherwise "5>=3" would split on ">" into "5" and "=3",
     * and the second side would not parse.
     */
    private static ParseResult applyIfGt(String [] operands, StringHolder result){
        if(operands[0].contains(patternGt.toString()) && !operands[0].contains(patternGeq.toString())){
            try{
                String [] op=patternGt.split(operands[0]);
                if(Double.parseDouble(op[0]) > Double.parseDouble(op[1])){
                    result.value=operands[1];
                }else{
                    result.value=operands[2];
                }
            }catch(NumberFormatException nfe){
                return new ParseResult(41,null);
            }
        }
        return null;
    }
    /**
     * Conditions holding "<=" are excluded for the same reason, so they are left to applyIfLeq.
     */
    private static ParseResult applyIfLt(String [] operands, StringHolder result){
        if(operands[0].contains(patternLt.toString()) && !operands[0].contains(patternLeq.toString())){
            try{
                String [] op=patternLt.split(operands[0]);
                if(Double.parseDouble(op[0]) < Double.parseDouble(op[1])){
                    result.value=operands[1];
                }else{
                    result.value=operands[2];
                }
            }catch(NumberFormatException nfe){
                return new ParseResult(41,null);
            }
        }
        return null;
    }
    /**
     * Example: "2!=3" sets the result to the then-branch.
     */
    private static ParseResult applyIfNeq(String [] operands, StringHolder result){
        if(operands[0].contains(patternNeq.toString())){
            try{
                String [] op=patternNeq.split(operands[0]);
                if(Double.parseDouble(op[0]) != Double.parseDouble(op[1])){
                    result.value=operands[1];
                }else{
                    result.value=operands[2];
                }
            }catch(NumberFormatException nfe){
                return new ParseResult(41,null);
            }
        }
        return null;
    }
    /**
     * Triggered by the word contains anywhere, but the split uses " contains " with spaces. The
     * test is a case-sensitive substring check on the lower-cased part text, so "north contains
     * or" picks the then-branch.
     */
    private static ParseResult applyIfContains(String [] operands, StringHolder result){
        if(operands[0].contains("contains")){
            String [] op=patternContains.split(operands[0]);
            if(op[0].contains(op[1])){
                result.value=operands[1];
            }else{
                result.value=operands[2];
            }
        }
        return null;
    }
    /**
     * Works on the whole part text fieldTab[fieldRank], not on the innermost operands, and expects
     * if(condition;then;else). Trace: "if(3>2;yes;no)" loses "if(" and splits into "3>2", "yes"
     * and "no)"; the last piece loses its final character to become "no", and the greater-than
     * helper picks "yes". Fewer than three pieces, or a third piece without ')', lands in the
     * catch as 41.
     */
    private ParseResult applyIf(String operator, StringHolder result, String [] operands, int fieldRank, FlagHolder ifExists){
        if("if".equals(operator)){
            // Recorded so that a later regex part in the same operand that fails to match becomes
            // empty instead of rejecting the line.
            ifExists.value=true;
            operands[fieldRank]=operands[fieldRank].replace("if(","");
            // The split is on ';', so the condition and the two branches cannot contain semicolons
            // themselves.
            String [] op=operands[fieldRank].split(";");
            try{
                int n=op[2].length();
                int p=op[2].lastIndexOf(')');
                op[2]=op[2].substring(0,p)+op[2].substring(p,n-1);
            }catch(Exception e){
                return new ParseResult(41,null);
            }
            // A decimal comma in the condition becomes a point, so "2,5>2" compares 2.5 with 2.
            op[0]=op[0].replace(",",".");
            ParseResult pr;
            if((pr=applyIfEquals(op,result))!=null || (pr=applyIfGeq(op,result))!=null
                    || (pr=applyIfLeq(op,result))!=null || (pr=applyIfGt(op,result))!=null
                    || (pr=applyIfLt(op,result))!=null || (pr=applyIfNeq(op,result))!=null
                    || (pr=applyIfContains(op,result))!=null){
                return pr;
            }
            if(op.length == 3){
                EtlRun.log(2,op[0],";",op[1],";",op[2]);
            }
        }
        return null;
    }
    /**
     * Apply the trigonometric functions
     * 
     * @param operator
     * @param result
     * @param operands
     * @return
     */
    private final ParseResult applyTrigonometricFunctions(String operator, StringHolder result, String [] operands){
        // Each helper compares the operator with equals, so the order does not decide which one
        // applies. The chain only stops early when a helper returns an error.
        ParseResult pr;
        
        if((pr=applyAsin(operator,result,operands))==null){
            pr=applySin(operator,result,operands);
        }
        if(pr==null){
            pr=applyAcos(operator,result,operands);
        }
        if(pr==null){
            pr=applyCos(operator,result,operands);
        }
        if(pr==null){
            pr=applyAtan(operator,result,operands);
        }
        if(pr==null){
            pr=applyTan(operator,result,operands);
        }
        return pr;
    }
    /**
     * Apply the rounding and square root functions
     * 
     * @param operator
     * @param result
     * @param operands
     * @return
     */
    private final ParseResult applyRoundingFunctions(String operator, StringHolder result, String [] operands){
        ParseResult pr;
        if((pr=applyRound(operator,result,operands))==null){
            pr=applyCeil(operator,result,operands);
        }
        if(pr==null){
            pr=applyFloor(operator,result,operands);
        }
        if(pr==null){
            pr=applySquare(operator,result,operands);
        }
        return pr;
    }
    /**
     * Apply the arithmetic functions
     *
     * @param operator
     * @param result
     * @param operands
     * @return
     */
    private final ParseResult applyArithmeticFunctions(String operator, StringHolder result, String [] operands){
        ParseResult pr;

        if((pr=applyPlus(operator,result,operands))==null){
            pr=applyMinus(operator,result,operands);
        }
        if (pr==null){
            pr=applyDivide(operator,result,operands);
        }
        if(pr==null){
            pr=applyMultiply(operator,result,operands);
        }
        return pr;
    }
    /**
     * Apply a function
     * 
     * @param operator
     * @param result
     * @param operands
     * @param field
     * @param fieldTab
     * @param fieldRank
     * @param ifExists
     * @return
     */
    private ParseResult applyFunction(StringBuilder operator, StringHolder result, String [] operands, Field field, String [] fieldTab, int fieldRank, FlagHolder ifExists){
        // Offers the operator to every helper group in turn and returns the first error. A null
        // return means either success or a name that no helper knows; in the latter case
        // result.value keeps the argument text extracted by resolvePart.
        ParseResult pr;
        if((pr=applyRoundingFunctions(operator.toString(),result,operands))!=null){
            return pr;
        }        
        if((pr=applyTrigonometricFunctions(operator.toString(),result,operands))!=null){
            return pr;
        }
        if((pr=applyArithmeticFunctions(operator.toString(),result,operands))!=null){
            return pr;
        }
        if((pr=applyExp(operator.toString(),result,operands))!=null){
            return pr;
        }
        if((pr=applyLog(operator.toString(),result,operands))!=null){
            return pr;
        }
        if((pr=applyInv(operator.toString(),result,operands))!=null){
            return pr;
        }
        if((pr=applyAbs(operator.toString(),result,operands))!=null){
            return pr;
        }
        if((pr=applyFact(operator.toString(),result,operands))!=null){
            return pr;
        }
        if((pr=applyMax(operator.toString(),result,operands))!=null){
            return pr;
        }
        if((pr=applyMin(operator.toString(),result,operands))!=null){
            return pr;
        }
        if((pr=applyAvg(operator.toString(),result,operands))!=null){
            return pr;
        }
        if((pr=applyDist(operator.toString(),result,operands))!=null){
            return pr;
        }
        if((pr=applyPow(operator.toString(),result,operands))!=null){
            return pr;
        }
        if((pr=applyReplace(operator.toString(),result,operands,field))!=null){
            return pr;
        }
        if((pr=applyIf(operator.toString(),result,fieldTab,fieldRank,ifExists))!=null){
            return pr;
        }
        return null;
    }
    /**
     * Apply the part operand of a field to its current value
     * @param field
     * @param fieldRank
     * @param lineNr
     * @param currentValue
     * @return
     */
    private ParseResult resolvePart(Field field, int fieldRank, int lineNr, String currentValue){
        // The field's operand is a dot-separated list of parts. Each part is rewritten on its own,
        // and the results are concatenated into the new value. With value "ABCD1234" and operand
        // "4,8./.0,4", the parts become "1234", "/" and "ABCD", giving "1234/ABCD". Because tokens
        // are split on '.', no part can hold a literal dot.
        ParseResult pr=null;
        StringTokenizer operandTok=new StringTokenizer(field.operand,".");
        String [] parts=new String [operandTok.countTokens()];
        // datasource holds the field's value on entry. "start,end" ranges and regex parts read
        // from it, not from the parts already rewritten.
        StringBuilder datasource=new StringBuilder(currentValue);
        int indice=0;
        FlagHolder ifExists=new FlagHolder(false);
        EtlRun.log(2,field.operand," ",parts.length);
        while(operandTok.hasMoreTokens()){
            parts[indice]=operandTok.nextToken();
            EtlRun.log(2,partsPrefix,indice,"]: ",parts[indice]);
            // The whole part, not just the keyword, is replaced by the 1-based physical line
            // number: lineNr 0 gives "1".
            if(parts[indice].contains("line_number")){
                parts[indice]=Integer.toString(lineNr+1);
            }
            //field(1).substr(1,2)
            while(parts[indice].contains(operatorField)){
                // Each field(n) reference is replaced by the label of the n-th field, counted from
                // 1. x starts six characters after the start of "field", just past "field(", and
                // digits accumulate until isValueChar fails. "field(12)" gives 12, and part2
                // resumes after the ')'.
                int len=parts[indice].length();
                int fieldp=parts[indice].indexOf(operatorField);
                int offset=0;
                int x;
                for(x=fieldp+6;x < len && isValueChar(parts[indice].charAt(x));x++){
                    offset=(offset*10) + (parts[indice].charAt(x)-'0');
                    EtlRun.log(2,"partFieldIndice: ",offset);
                }                
                String part1=parts[indice].substring(0,fieldp);
                String part2=parts[indice].substring(Math.min(x+1,len),len);
                // For the first field the whole part is blanked instead, so it cannot pull in
                // other fields. Earlier fields that use part already hold their rewritten value,
                // since this method stores its result back into the label. Fields with other
                // operators, and all later fields, still hold this line's raw split text.
                if(fieldRank > 0)
                {
                    //keep in mind that fields are added inside data structure by increasing order
                    try
                    {
                        parts[indice]=part1+fields.get(offset-1).label+part2;
                    }
                    catch (IndexOutOfBoundsException ioobe)
                    {
                        // A number beyond the field count, or 0, drops the reference and keeps the
                        // text around it.
                        EtlRun.log(0,ioobe.getMessage());
                        parts[indice]=part1+part2;
                    }
                }else
                {
                    parts[indice]="";
                }
                EtlRun.log(2,"complete: ",parts[indice]);
            }
            // Any recognised function name followed by '(' switches to nested evaluation. sin(
            // also matches inside asin(, but the exact name is extracted later, so this does no
            // harm.
            if(
                    parts[indice].contains(operatorPlus+"(") ||
                    parts[indice].contains(operatorMinus+"(") ||
                    parts[indice].contains(operatorDivide+"(") ||
                    parts[indice].contains(operatorMultiply+"(") ||
                    parts[indice].contains(operatorMax+"(") ||
                    parts[indice].contains(operatorMin+"(") ||
                    parts[indice].contains("avg(") ||
                    parts[indice].contains("dist(") ||
                    parts[indice].contains("round(") ||
                    parts[indice].contains("ceil(") ||
                    parts[indice].contains("floor(") ||
                    parts[indice].contains("square(") ||
                    parts[indice].contains("pow(") ||
                    parts[indice].contains("exp(") ||
                    parts[indice].contains("log(") ||
                    parts[indice].contains("asin(") ||
                    parts[indice].contains("sin(") ||
                    parts[indice].contains("acos(") ||
                    parts[indice].contains("cos(") ||
                    parts[indice].contains("atan(") ||
                    parts[indice].contains("tan(") ||
                    parts[indice].contains("abs(") ||
                    parts[indice].contains("inv(") ||
                    parts[indice].contains("replace(") ||
                    parts[indice].contains("if(") ||
                    parts[indice].contains("fact(")
            )
            {
                int j,n=0,k,nbParenthesis,lastp;
                // Lower-casing covers the whole part. Function names therefore match in any case,
                // but literal text inside, including replace and if operands, is compared in lower
                // case.
                parts[indice]=parts[indice].toLowerCase(Locale.getDefault());
                //f1 = three(two(f1,f2),none)
                nbParenthesis=0;
                // One evaluation round per opening parenthesis. Each result is spliced back so the
                // enclosing call sees a plain number: "plus(2;multiply(3;4))" becomes
                // "plus(2;12.0)" and then "14.0".
                for(int ofs=0;ofs < parts[indice].length();ofs++)
                {
                    if(parts[indice].charAt(ofs) == '('){
                        nbParenthesis++;
                        EtlRun.log(2,"nbParenthesis: ",nbParenthesis);
                    }
                }
                if(nbParenthesis == 0){
                    n=-1;
                }
                for(int i=n;i < nbParenthesis;i++)
                {
                    String [] operands=null;
                    String endSecondPart="",firstPart="";
                    StringHolder result=new StringHolder("");
                    StringBuilder function=new StringBuilder();
                    if(i != -1){
                        //the innermost function is the one after the last parenthesis
                        lastp=parts[indice].length();
                        j=lastp-1;
                        // Scans back to the last '(' in the part.
                        while((parts[indice].charAt(j) != '(') && j>0){
                            j--;
                        }
                        //Get caracters for the function name
                        for(k=j-1;
                        j>0 && parts[indice].charAt(k) >= 'a' && parts[indice].charAt(k) <= 'z';
                        k--)
                        {
                            // The letters a to z before the parenthesis are prepended one by one
                            // to form the name, and j moves back with them. After the loop j
                            // points at the name's first letter; the j>0 test stops the scan
                            // before index -1.
                            String oldFunction=function.toString();
                            function.setLength(0);
                            function.append(parts[indice].charAt(k)).append(oldFunction);
                            j--;
                        }
                        EtlRun.log(2,"function: ",function);
                        // Text before the function name is kept for rebuilding the part. For a
                        // name starting at index 0, firstPart stays empty.
                        if(j>0){
                            firstPart=parts[indice].substring(0,j);
                            EtlRun.log(2,"beginPart: ",firstPart);
                        }
                        // k stops at the first ')' after the name. That parenthesis closes the
                        // innermost call, because no '(' follows the last one.
                        for(k=j;k<lastp && parts[indice].charAt(k)!=')';k++){
                        }
                        // n marks the start of the call text: the name's first letter, or the
                        // character after '(' when the call has no name. The name and '(' are then
                        // removed, leaving only the argument list.
                        n=j+1;
                        if(parts[indice].charAt(j) != '('){
                            n--;
                        }
                        result.value=parts[indice].substring(n,k);
                        result.value=result.toString().replace(function+"(","");
                        // Text after the closing parenthesis is kept for the rebuild.
                        if(k+1<lastp){
                            endSecondPart=parts[indice].substring(k+1,lastp);
                            EtlRun.log(2,"endPart: ",endSecondPart);
                        }
                        // Decimal commas become points, and arguments split on ';': "2,5;1" gives
                        // the operands "2.5" and "1".
                        result.value=result.toString().replace(",",".");
                        operands=result.toString().split(";");
                        // The operands are logged only when EtlRun reports debug mode and a level
                        // of at least 2.
                        if(EtlRun.isDebugEnabled() && EtlRun.getLevel() >= 2){
                            if(operands[0] != null){
                                logger.info("Operand[0]: {}",operands[0]);
                            }
                            if(operands.length > 1 && operands[1] != null){
                                logger.info("Operand[1]: {}",operands[1]);
                            }
                            if(operands.length > 2 && operands[2] != null){
                                logger.info("Operand[2]: {}",operands[2]);
                            }
                        }
                    }
                    if(i == -1){
                        operands=new String [1];
                        operands[0]=field.label;
                        function.setLength(0);
                        function.append(parts[indice]);
                    }
                    // An error ends the method at once with the label unchanged, and the code
                    // travels back to createRawData.
                    if((pr=applyFunction(function,result,operands,field,parts,indice,ifExists))!=null){
                        return pr;
                    }
                    // On success the call text is replaced by its result, so the next round sees
                    // the enclosing call with a plain value.
                    parts[indice]=firstPart+result.toString()+endSecondPart;
                    EtlRun.log(0,"part: ",parts[indice]);
                }
            }
            // substr(text;start;end) keeps the characters from start up to end, after field
            // references have been expanded: "substr(abcdef;1;3)" gives "bc". An end beyond the
            // text is clipped to its length.
            if(parts[indice].contains("substr")){
                int toCut=0;
                parts[indice]=parts[indice].replace("substr","");
                parts[indice]=parts[indice].replace(")","");
                parts[indice]=parts[indice].replace("(","");
                StringTokenizer substrTok=new StringTokenizer(parts[indice],";");
                String [] substrParts=new String [substrTok.countTokens()];
                while(substrTok.hasMoreTokens()){
                    substrParts[toCut]=substrTok.nextToken();
                    toCut++;
                }
                // Fewer than three arguments give 45. Unparsable numbers, or a start past the end,
                // give 40.
                try{
                    int cutLen=Integer.parseInt(substrParts[2]);
                    if(cutLen > substrParts[0].length()){
                        //Cut position superior to field length
                        substrParts[2]=""+substrParts[0].length();
                    }
                    parts[indice]=substrParts[0].substring(Integer.parseInt(substrParts[1]),Integer.parseInt(substrParts[2]));
                    EtlRun.log(1,"Substr gives: ",parts[indice]);
                }catch(ArrayIndexOutOfBoundsException aioobe){
                    return new ParseResult(45,null);
                }catch(Exception e){
                    return new ParseResult(40,null);
                }
            }
            // uppercase(text) upper-cases the text inside the parentheses, while a bare
            // "uppercase" with no arguments upper-cases the field's own label. The ')' is removed
            // first, so the '(' test alone decides which form was used.
            if(parts[indice].contains("uppercase")){
                parts[indice]=parts[indice].replace("uppercase","");
                parts[indice]=parts[indice].replace(")","");
                if(parts[indice].contains("(")){
                    parts[indice]=parts[indice].replace("(","");
                    parts[indice]=parts[indice].toUpperCase(Locale.getDefault());
                }else{
                    parts[indice]=field.label.toUpperCase(Locale.getDefault());
                }
            }
            // Same two forms as uppercase, converting to lower case.
            if(parts[indice].contains("lowercase")){
                parts[indice]=parts[indice].replace("lowercase","");
                parts[indice]=parts[indice].replace(")","");
                if(parts[indice].contains("(")){
                    parts[indice]=parts[indice].replace("(","");
                    parts[indice]=parts[indice].toLowerCase(Locale.getDefault());
                }else{
                    parts[indice]=field.label.toLowerCase(Locale.getDefault());
                }
            }
            // regex(pattern) must match the whole entry value. The part becomes the concatenation
            // of all captured groups, skipping groups that matched nothing: "([A-Z]+)-([0-9]+)" on
            // "AB-12" gives "AB12".
            if(parts[indice].contains("regex")){
                parts[indice]=parts[indice].replace("regex(","");
                int p=parts[indice].lastIndexOf(')');
                parts[indice]=parts[indice].substring(0,p)+parts[indice].substring(p+1);
                try
                {
                    Pattern regexPattern=Pattern.compile(parts[indice]);
                    Matcher regexMatcher=regexPattern.matcher(datasource);
                    if(regexMatcher.matches()){
                        parts[indice]="";
                        for(int x=0;x < regexMatcher.groupCount();x++){
                            if(regexMatcher.group(x+1)!=null)
                            {
                                //The re-arranged string is stored
                               parts[indice]+=regexMatcher.group(x+1);
                            }
                        }
                        EtlRun.log(1,datasource," provides ",parts[indice]," ind: ",indice);
                    }else if(!ifExists.value){
                        return new ParseResult(4,null);
                    }else{
                        parts[indice]="";
                    }
                }catch(PatternSyntaxException pe){
                    EtlRun.log(0,"Trouble with regex parsing");
                    return new ParseResult(4,null);
                }
            }
            //f1=filename(17,26)
            if(parts[indice].contains(",")){
                // filename(start,end) cuts the name of the file being read: with
                // "report_0042.csv", filename(7,11) gives "0042". Bad numbers only log and leave
                // the stripped text; a range outside the name gives 5.
                if(parts[indice].contains("filename")){
                    parts[indice]=parts[indice].replace("filename(","");
                    parts[indice]=parts[indice].replace(")","");
                    try{
                        int posStart=Integer.parseInt(parts[indice].substring(0,parts[indice].indexOf(',')));
                        int posEnd=Integer.parseInt(parts[indice].substring(parts[indice].indexOf(',')+1,parts[indice].length()));
                        parts[indice]=lastFileRead.substring(posStart,posEnd);
                        EtlRun.log(2,"parts[",indice,"]: ",parts[indice]," ",lastFileRead);
                    }catch(NumberFormatException nfe){
                        EtlRun.log(2,"Trouble with integer for position");
                    }catch(StringIndexOutOfBoundsException sioobe){
                        return new ParseResult(5,null);
                    }
                }else{
                    // Without a keyword, "start,end" cuts the entry value: "2,5" on "ABCDEFG"
                    // gives "CDE". A bad range or number gives 5.
                    try{
                        parts[indice]=datasource.substring(Integer.parseInt(parts[indice].substring(0,parts[indice].indexOf(',')))
                        ,Integer.parseInt(parts[indice].substring(parts[indice].indexOf(',')+1
                        ,parts[indice].length())));
                        EtlRun.log(2,"parts[",indice,"]: ",parts[indice]," ",datasource);
                    }catch(StringIndexOutOfBoundsException | NumberFormatException exc){
                        return new ParseResult(5,null);
                    }
                }
            }else if(parts[indice].contains("today")){
                String formattedDate=new SimpleDateFormat(instance.etltoolDateFormat).format(new Date());
                parts[indice]=formattedDate;
            }else if(parts[indice].contains("tomorrow")){
                SimpleDateFormat formatter=new SimpleDateFormat(instance.etltoolDateFormat);
                Calendar calendar=Calendar.getInstance();
                calendar.add(Calendar.DAY_OF_MONTH,1);
                String tomorrow=formatter.format(calendar.getTime());
                parts[indice]=tomorrow;
            }else if(parts[indice].contains("yesterday")){
                SimpleDateFormat formatter=new SimpleDateFormat(instance.etltoolDateFormat);
                Calendar calendar=Calendar.getInstance();
                calendar.add(Calendar.DAY_OF_MONTH,-1);
                String yesterday=formatter.format(calendar.getTime());
                parts[indice]=yesterday;
            }            
            indice++;
        }
        //Rebuild the datasource, the original value is kept for the interval function
        StringBuilder originalDatasource=new StringBuilder(datasource);
        datasource.delete(0,datasource.length());
        for(int fieldnr=0;fieldnr < parts.length;fieldnr++){
            // interval parts only count for a field whose use is date. An interval part that is
            // not the last part becomes empty.
            if(parts[fieldnr].contains("interval") && typeDate.equals(fields.get(fieldRank).use)){
                if(fieldnr == parts.length-1){
                    ResultSet rs=null;
                    Statement stmt=null;
                    EtlRun.log(1,"Use interval function for date for: ",originalDatasource);
                    parts[fieldnr]=parts[fieldnr].replace("'","");
                    String [] operands;
                    /* ' ' is a special case for split()
                       "+3 months"*/
                    if((operands=parts[fieldnr].split("\\ ")).length==3){
                        StringBuilder intervalDays=new StringBuilder(operands[0]);
                        intervalDays.append(" ");
                        intervalDays.append(operands[1]).append(" ").append(operands[2]);
                        EtlRun.log(2,intervalDays.toString());
                        StringBuilder queryInterval=new StringBuilder("SELECT TO_CHAR(fct_intervaldate('").append(originalDatasource).append("','").append(operands[0]).append("',").append(operands[1]).append(",'").append(operands[2]).append("'),'").append(instance.etltoolDateFormat).append("');");
                        EtlRun.log(2,queryInterval);
                        Connection intervalConnection=null;
                        // A connection is opened just for this query and handed to
                        // DatabaseHelper.close afterwards, together with the result set and
                        // statement.
                        if((intervalConnection=DatabaseHelper.openConnection(instance))!=null){
                            try
                            {
                                stmt=intervalConnection.createStatement();
                                rs=stmt.executeQuery(queryInterval.toString());
                            }
                            catch(SQLException se)
                            {
                                EtlRun.log(0,se.getMessage());
                            }
                            try
                            {
                                //jump to first line of the resulted table
                                if(rs!=null && rs.next())
                                {
                                    // Only the first column of the first row is used.
                                    parts[fieldnr]=rs.getString(1);
                                    EtlRun.log(2,"interval gives: ",parts[fieldnr]);
                                }
                            }
                            catch(SQLException e)
                            {
                            }finally{
                                DatabaseHelper.close(rs);
                                DatabaseHelper.close(stmt);
                                DatabaseHelper.close(intervalConnection);
                            }
                        }
                        // The accumulated value is cleared, so only the interval part is appended
                        // and the earlier parts are discarded. If no row came back, what remains
                        // is the quote-stripped interval text.
                        datasource.delete(0,datasource.length());
                    }else{
                        EtlRun.log(0,"Trouble with interval use");
                    }
                }else{
                    parts[fieldnr]="";
                }
            }
            datasource.append(parts[fieldnr]);
            EtlRun.log(2,"Datasource: ",datasource);
        }
        // floatPrecision n formats the value with "0." followed by n '#' signs. For 2 the pattern
        // is "0.##", so "3.14159" becomes "3.14" and "7" stays "7". DecimalFormat uses the default
        // locale's decimal separator. A value that is not a number is left unchanged.
        if(floatPrecision != null && !"".equals(floatPrecision) && !valueNone.equals(floatPrecision)){
            try{
                int fp=Integer.parseInt(floatPrecision);
                StringBuilder formatFloat=new StringBuilder("0.");
                String fieldValue=datasource.toString();
                for(int i=0;i < fp;i++){
                    formatFloat.append("#");
                }
                DecimalFormat df=new DecimalFormat(formatFloat.toString());
                datasource.replace(0,datasource.length(),df.format(Double.parseDouble(fieldValue)));
            }catch(NumberFormatException nfe){
                //Field is not a float
            }
        }
        // Writing the result back to the label lets later fields read it through field(n).
        Field partField=fields.get(fieldRank);
        partField.label=datasource.toString();
        EtlRun.log(0,"\nparts give: ",datasource);
        // createRawData treats code 0 as success and any other code as a rejection.
        return new ParseResult(0,datasource.toString());
    }
    /**
     * Create a raw data line to be inserted inside the database
     *
     * @param currentLine
     * @param lineNr
     * @param userDefinedFields
     * @throws FormulaException
     * @throws SQLException
     */
    public final void createRawData(String currentLine, int lineNr, boolean userDefinedFields) throws FormulaException, SQLException{
        // Splits the line into the field labels, runs each field's check or transformation, and
        // binds the used fields as parameters of the prepared INSERT. If nothing failed, the row
        // is added to the batch. Each failure clears insert and sets error, so a later failure
        // overwrites an earlier code and only the last one is reported.
        String entity=null;
        // Used for the date check and for the gt, geq, lt and leq comparisons. parse only needs a
        // leading match, so trailing text after a valid date is accepted.
        DateFormat formatter=new SimpleDateFormat(instance.etltoolDateFormat);
        boolean insert=true;
        int error=0;
        int lineLen=currentLine.length();
        int start=0;
        int fieldnr=0;
        int totalFields=fields.size();
        EtlRun.log(1,"Date format in createRawData: ",instance.etltoolDateFormat);
        StringBuilder query=new StringBuilder("");
        StringBuilder fillValues=new StringBuilder("");
        String scriptModeName="";
        String scriptMode="";
        // Script text is prepared only when a mode is set.
        if(scriptCreationMode != null)
        {
            // A mode has the form keywords-table. The part before '-' holds keywords such as date
            // or entity that keep those columns out of the script; the part after it names the
            // target table and defaults to the tool name. "date-archive" gives scriptMode "date"
            // and the table "archive". A mode without '-' leaves the script text empty.
            if(scriptCreationMode.contains("-"))
            {
                scriptMode=scriptCreationMode.split("-")[0];
                if(scriptCreationMode.split("-").length > 1)
                {
                  scriptModeName=scriptCreationMode.split("-")[1];
                }
                if ("".equals(scriptModeName)) {
                  scriptModeName=etltoolName;
                }
                EtlRun.log(1,"Script mode: ",scriptMode," script table name: ",scriptModeName);
                query=new StringBuilder("INSERT INTO ").append(etltoolName).append("(");
                fillValues=new StringBuilder(" VALUES(");            
            }
        }
        // Walks the line character by character, and each separator closes the field that began at
        // start. Quotes become spaces and commas become points, so decimal commas parse as
        // numbers. With four fields, "a;;c;" gives the labels "a", "", "c" and "".
        for(int i=start;i < lineLen;i++)
        {
          if ((i == lineLen - 1) || (isSeparator(currentLine.charAt(i)))) {
            if (isSeparator(currentLine.charAt(i)))
            {
              String val=currentLine.substring(start, i);
              String toInsert=val.replace("'", " ");
              toInsert=toInsert.replace("\"", " ");
              toInsert=toInsert.replace(",", ".");
              if (fieldnr < totalFields)
              {
                Field field=this.fields.get(fieldnr);
                field.label=toInsert;
              }
              else
              {
                // A separator reached after all fields are filled rejects the line with code 1. A
                // surplus last column with no separator after it is dropped without an error.
                insert=false;
                error=1;
              }
              EtlRun.log(2,"A field_",fieldnr,": ",toInsert);
            }
            // When the last character is not a separator, it ends the final field and is included
            // in it.
            if ((i == lineLen - 1) && (!isSeparator(currentLine.charAt(i))))
            {
              String val=currentLine.substring(start, i + 1);
              String toInsert=val.replace("'", " ");
              toInsert=toInsert.replace("\"", " ");
              toInsert=toInsert.replace(",", ".");
              if (fieldnr < totalFields)
              {
                Field field=this.fields.get(fieldnr);
                field.label=toInsert;
              }
              EtlRun.log(2,"B field_",fieldnr,": ",toInsert);
            }
            fieldnr++;
            start=i + 1;
            // A trailing separator yields one more, empty field.
            if ((i == lineLen - 1) && (isSeparator(currentLine.charAt(i))))
            {
              String val=currentLine.substring(start, start);
              String toInsert=val.replace("'", " ");
              toInsert=toInsert.replace("\"", " ");
              toInsert=toInsert.replace(",", ".");
              if (fieldnr < totalFields)
              {
                Field field=this.fields.get(fieldnr);
                field.label=toInsert;
              }
              EtlRun.log(2,"C field_",fieldnr,": ",toInsert);
              fieldnr++;
            }
          }
        }
        //fields that the line does not give are empty, not those of the previous line
        for(int i=fieldnr;i < totalFields;i++)
        {
          this.fields.get(i).label="";
        }
        //fieldnr is now the index of the PreparedStatement parameter
        fieldnr=0;
        // From here on fieldnr counts bound parameters. It must follow the placeholder order that
        // loadFromXml built, which is every field not marked "no" in list order; skipping a used
        // field would shift every later parameter.
        for(int i=0;i < totalFields;i++)
        {
          Field field=this.fields.get(i);
          String datasource=field.label;
          EtlRun.log(1,"datasourceLineField: ",datasource);
          // like and unlike compare exactly with the operand; they are not patterns. Operand
          // "north" keeps only values equal to "north" (like) or drops only those (unlike).
          if ((operatorLike.equals(field.operator)) && (!datasource.equals(field.operand)))
          {
            insert=false;
            error=2;
          }
          if ((operatorUnlike.equals(field.operator)) && (datasource.equals(field.operand)))
          {
            insert=false;
            error=3;
          }
          if (operatorPart.equals(field.operator))
          {
            // Only part results replace datasource here; resolvePart has already updated the
            // label.
            ParseResult pr=resolvePart(field,i,lineNr,datasource);
            if (pr.code != 0)
            {
              insert=false;
              error=pr.code;
            }
            else
            {
              //Data is transformed, field is used for insertion
              datasource=pr.value;
            }
          }
          if (typeDate.equals(field.use))
          {
            EtlRun.log(1,"date ", datasource, " format: ", etltoolDateFormat);
            // A purely numeric value is taken as epoch milliseconds and reformatted in the tool's
            // date format, so "0" becomes the epoch start. Other values pass through unchanged to
            // the parse check, which rejects a failure with 6.
            try
            {
              //Data is transformed, field is used for insertion
              datasource=new SimpleDateFormat(instance.etltoolDateFormat).format(Long.parseLong(datasource));
              EtlRun.log(2,"Date (from long): ",datasource);
            }
            catch (NumberFormatException nfe) {}
            try
            {
              formatter.parse(datasource);
            }
            catch (ParseException pe)
            {
              insert=false;
              error=6;
            }
          }
          if (useEntity.equals(field.use))
          {
            // The entity name is kept for the insertEntity call and the id binding further down.
            entity=datasource;
            if ((datasource == null) || ("".equals(entity)))
            {
              insert=false;
              error=7;
            }
          }
          // The date filters parse both the value and the operand with the tool's format. gt and
          // lt are strict, while geq and leq accept equality. A parse failure on either side gives
          // that filter's own code.
          if (operatorGt.equals(field.operator)) {
            try
            {
              Date insertDate=formatter.parse(datasource);
              Date operandDate=formatter.parse(field.operand);
              if (!insertDate.after(operandDate))
              {
                insert=false;
                //raw data date is not > operand
                error=8;
                EtlRun.log(0,"Raw data date is not > ", field.operand);
              }
            }
            catch (ParseException pe)
            {
              insert=false;
              error=9;
            }
          }
          if (operatorGeq.equals(field.operator)) {
            try
            {
              Date insertDate=formatter.parse(datasource);
              Date operandDate=formatter.parse(field.operand);
              if (insertDate.before(operandDate))
              {
                insert=false;
                //raw data date is not >= operand
                error=10;
                EtlRun.log(0,"Raw data date is not >= ", field.operand);
              }
            }
            catch (ParseException pe)
            {
              insert=false;
              error=11;
            }
          }
          if (operatorLt.equals(field.operator)) {
            try
            {
              Date insertDate=formatter.parse(datasource);
              Date operandDate=formatter.parse(field.operand);
              if (!insertDate.before(operandDate))
              {
                insert=false;
                //raw data date is not < operand
                error=12;
                EtlRun.log(0,"Raw data date is not < ", field.operand);
              }
            }
            catch (ParseException pe)
            {
              insert=false;
              error=13;
            }
          }
          if (operatorLeq.equals(field.operator)) {
            try
            {
              Date insertDate=formatter.parse(datasource);
              Date operandDate=formatter.parse(field.operand);
              if (insertDate.after(operandDate))
              {
                insert=false;
                //raw data date is not <= operand
                error=14;
                EtlRun.log(0,"Raw data date is not <= ", field.operand);
              }
            }
            catch (ParseException pe)
            {
              insert=false;
              error=15;
            }
          }
          // The arithmetic operators add, subtract, divide or multiply the value by the operand:
          // "2.5" with plus and operand "1" gives "3.5". The result replaces datasource but not
          // the label.
          if (operatorPlus.equals(field.operator)) {
            try
            {
              double rawDataPlus=Double.parseDouble(datasource);
              double operandPlus=Double.parseDouble(field.operand);
              //Data is transformed, field is used for insertion
              datasource=Double.toString(rawDataPlus + operandPlus);
            }
            catch (NumberFormatException nfe)
            {
              insert=false;
              error=16;
            }
          }
          if (operatorMinus.equals(field.operator)) {
            try
            {
              double rawDataMinus=Double.parseDouble(datasource);
              double operandMinus=Double.parseDouble(field.operand);
              //Data is transformed, field is used for insertion
              datasource=Double.toString(rawDataMinus - operandMinus);
            }
            catch (NumberFormatException nfe)
            {
              insert=false;
              error=17;
              EtlRun.log(0,"trouble when using minus operator for values");
            }
          }
          if (operatorDivide.equals(field.operator)) {
            // Only the exact text "0" is rejected; "0.0" passes and gives "Infinity".
            if ("0".equals(field.operand))
            {
              insert=false;
              error=18;
              EtlRun.log(0,"trouble when using divide operator for values");
            }
            else
            {
              try
              {
                double rawDataDivide=Double.parseDouble(datasource);
                double operandDivide=Double.parseDouble(field.operand);
                //Data is transformed, field is used for insertion
                datasource=Double.toString(rawDataDivide / operandDivide);
              }
              catch (NumberFormatException nfe)
              {
                insert=false;
                error=18;
                EtlRun.log(0,"trouble when using divide operator for values");
              }
            }
          }
          if (operatorMultiply.equals(field.operator)) {
            try
            {
              double nrFieldMultiply=Double.parseDouble(datasource);
              double valueMultiply=Double.parseDouble(field.operand);
              //Data is transformed, field is used for insertion
              datasource=Double.toString(nrFieldMultiply * valueMultiply);
            }
            catch (NumberFormatException nfe)
            {
              insert=false;
              error=19;
            }
          }
          //Use field
          if ((!valueNo.equals(field.use)) && (userDefinedFields))
          {
            // Handles plain columns. A date-typed one is parsed with the tool's format; a failed
            // parse binds a null timestamp and rejects the line with 6.
            if ((!useEntity.equals(field.use)) && (!typeDate.equals(field.use))) {
              if (!typeDate.equals(field.type)) {
                this.preparedStatement.setString(fieldnr + 1, datasource);
                // With script output on, the column name and its value are appended together, so
                // both lists keep the same order.
                if (scriptCreationUse)
                {
                  query.append(field.name);
                  // Each value enters the script as a quoted literal. Quotes were turned into
                  // spaces during splitting, so values carry none.
                  fillValues.append("'");
                  fillValues.append(datasource);
                  fillValues.append("'");
                }
              }
              else
              {
                String toParse=etltoolDateFormat;
                SimpleDateFormat sdf=new SimpleDateFormat(toParse);
                Timestamp myDate=null;
                try
                {
                  myDate=new Timestamp(sdf.parse(datasource).getTime());
                  if(myDate.before(new Timestamp(0))){
                      insert=false;
                      //dates before 1.1.1970 are rejected
                      error=42;
                  }
                }
                catch (ParseException pe)
                {
                  EtlRun.log(0,pe.getMessage());
                  insert=false;
                  error=6;
                }
                this.preparedStatement.setTimestamp(fieldnr + 1, myDate);
                // Java pattern letters are rewritten for the database's parse function. dd/MM/yyyy
                // HH:mm:ss becomes dd/MM/yyyy HH24:MI:SS for TO_TIMESTAMP on PostgreSQL, and
                // %d/%m/%Y %H:%i:%s for STR_TO_DATE on MySQL. yyyy is replaced before yy, so a
                // four-digit year does not turn into %y%y.
                if ((scriptCreationUse) && (!scriptMode.contains("date")))
                {
                  if (DatabaseHelper.isPostgres())
                  {
                    toParse=toParse.replace("HH", "HH24");
                    toParse=toParse.replace("mm", "MI");
                    toParse=toParse.replace("ss", "SS");
                  }
                  if (DatabaseHelper.isMysql())
                  {
                    toParse=toParse.replace("HH", "%H");
                    toParse=toParse.replace("mm", "%i");
                    toParse=toParse.replace("ss", "%s");
                    toParse=toParse.replace("dd", "%d");
                    toParse=toParse.replace("MM", "%m");
                    toParse=toParse.replace("yyyy", "%Y");
                    toParse=toParse.replace("yy", "%y");
                  }
                  query.append(field.name);
                  if (DatabaseHelper.isPostgres()) {
                    fillValues.append("TO_TIMESTAMP('");
                  }
                  if (DatabaseHelper.isMysql()) {
                    fillValues.append("STR_TO_DATE('");
                  }
                  fillValues.append(datasource);
                  fillValues.append("','");
                  fillValues.append(toParse);
                  fillValues.append("')");
                }
              }
            }
            // insertEntity makes sure the name exists, and the id bound is the one
            // DatabaseHelper.nextId returns for the trimmed name. In the script the id is looked
            // up by name with a subselect instead.
            if ((useEntity.equals(field.use)) && (entity != null))
            {
              insertEntity(entity);
              this.preparedStatement.setInt(fieldnr + 1, DatabaseHelper.nextId("entities", entityIdName, "entity_name", entity.trim(),connection));
              // The entity keyword in the script mode leaves the entity column out of the script.
              if (((scriptCreationUse) && (!scriptMode.contains("entity"))))
              {
                query.append(entityIdName);
                fillValues.append("(SELECT ");
                fillValues.append(entityIdName);
                fillValues.append(" FROM entities WHERE entity_name LIKE '");
                fillValues.append(entity.trim());
                fillValues.append("')");
              }
            }
            // Unlike the date-typed column above, a parse failure here only logs, because the
            // earlier date check has already set code 6. The null timestamp is still bound.
            if (typeDate.equals(field.use))
            {
              String toParse=etltoolDateFormat;
              SimpleDateFormat sdf=new SimpleDateFormat(toParse);
              Timestamp myDate=null;
              try
              {
                myDate=new Timestamp(sdf.parse(datasource).getTime());
                if(myDate.before(new Timestamp(0))){
                  insert=false;
                  //dates before 1.1.1970 are rejected
                  error=42;
                }
              }
              catch (ParseException pe)
              {
                EtlRun.log(0,pe.getMessage());
              }
              this.preparedStatement.setTimestamp(fieldnr + 1, myDate);
              if (((scriptCreationUse) && (!scriptMode.contains("date"))))
              {
                if (DatabaseHelper.isPostgres())
                {
                  toParse=toParse.replace("HH", "HH24");
                  toParse=toParse.replace("mm", "MI");
                  toParse=toParse.replace("ss", "SS");
                }
                if (DatabaseHelper.isMysql())
                {
                  toParse=toParse.replace("HH", "%H");
                  toParse=toParse.replace("mm", "%i");
                  toParse=toParse.replace("ss", "%s");
                  toParse=toParse.replace("dd", "%d");
                  toParse=toParse.replace("MM", "%m");
                  toParse=toParse.replace("yyyy", "%Y");
                  toParse=toParse.replace("yy", "%y");
                }
                query.append("date");
                if (DatabaseHelper.isPostgres()) {
                  fillValues.append("TO_TIMESTAMP('");
                }
                if (DatabaseHelper.isMysql()) {
                  fillValues.append("STR_TO_DATE('");
                }
                fillValues.append(datasource);
                fillValues.append("','");
                fillValues.append(toParse);
                fillValues.append("')");
              }
            }
            // Incremented for every field not marked "no", whether or not a branch above bound it.
            fieldnr++;
          }
          // After a used field, a comma follows when a field with use "yes" remains from this
          // index on, and the last field closes both lists. Doubled commas that remain are removed
          // when the query is written.
          if ((scriptCreationUse) && (userDefinedFields))
          {
            if (i != totalFields - 1)
            {
              if ((!valueNo.equals(field.use)) && (hasUsedFieldFrom(i)))
              {
                query.append(",");
                fillValues.append(",");
              }
            }
            else
            {
              query.append(")");
              fillValues.append(")");
            }
          }
        }
        //Only one line every everyXLines lines is inserted
        boolean skipped=false;
        // Counted on the file position firstLineToRead+lineNr. With everyXLines 3 and
        // firstLineToRead 1, lineNr 2, 5 and 8 are kept. Skipped lines are not counted as
        // rejected.
        if ((this.everyXLines > 0) && 
          ((firstLineToRead + lineNr) % this.everyXLines != 0)) {
          insert=false;
          skipped=true;
        }
        if (insert)
        {
            // Without a connection, an accepted line is neither batched nor counted.
            if(connection != null)
            {
            if(scriptCreationUse)
            {
              // Empty quoted literals become null, so an empty value is stored as SQL NULL:
              // "'a',''" turns into "'a',null".
              query=new StringBuilder(query.toString().replace("''","null"));
              fillValues=new StringBuilder(fillValues.toString().replace("''","null"));
            }
            try{
                // The bound parameters become one batch entry. processLine or flushBatch executes
                // the batch later.
                preparedStatement.addBatch();
            }catch(SQLException se){
                EtlRun.log(0,se.getMessage());
            }
          // Reached only when insert is true, so the script holds accepted rows only.
          if ((insert) && (scriptCreationUse))
          {
              //Create a script query to be inserted inside another table
              String sqlQuery=query.toString()+fillValues.toString();
              // The tool name is replaced by the script table name throughout the text.
              sqlQuery=sqlQuery.replace(etltoolName,scriptModeName);
              //misplaced comma after values replaced because value is null.
              sqlQuery=sqlQuery.replace("(,","(").replace(",,",",").replace(",)",")")+";";
              try{
                  // The script file is named after the target table and sits in the datasource
                  // directory.
                  writeSqlScript(sqlQuery,scriptModeName);
              }catch(IOException io){
                  throw sneakyThrow(io);
              }
          }
          // Counts accepted rows on top of the starting value loadFromXml obtained.
          this.lastRawDataId+=1;
        }
        }else if (!skipped)
        {
          // Only lines that failed a check reach this branch; skipped lines do not. Lines with
          // code 42 are counted but not written to the log.
          rejectedLines+=1;
          EtlRun.log(0,"line \"", currentLine, "\" is not created");
          if ((userDefinedFields) && (error != 0) && (error!=42)) {
            writeLogLine("error number " + error + ": line " + currentLine + " is not created");
          }
        }
        // Every nonzero code also cleared insert, so a line that throws was never added to the
        // batch. processLine catches and logs the exception.
        if (error != 0) {
          throw new FormulaException(error);
        }
    }
    /**
     * Processes one line with user-defined fields on, then executes the batch at fixed intervals.
     * Every failure is caught here, so one bad line does not stop the file.
     */
    private final void processLine(String inputString, int lineNr){
        try{
            createRawData(inputString,lineNr,true);
            int batchPack=batchLines==0?1:batchLines;
            int offset=everyXLines==0?1:everyXLines;
            //Execute batch after a fixed amount of insert
            if(lineNr%(batchPack*offset)==0){
                preparedStatement.executeBatch();
                preparedStatement.clearParameters();
                preparedStatement.clearBatch();
                new BatchProgress(this,lastFileRead,lineNr);
            }
        }catch(BatchUpdateException bex){
            // A duplicate-key failure (MySQL error 1062, or SQLSTATE 23505 on PostgreSQL) counts
            // as one rejected line, and its message goes to the log.
            if((DatabaseHelper.isMysql() && bex.getErrorCode()==1062) ||
                    (DatabaseHelper.isPostgres() && "23505".equals(bex.getSQLState()))){
                writeLogLine(bex.getMessage());
                rejectedLines++;
            }else{
                // Any other batch failure is logged as formula error 43 together with the driver's
                // chained exception. The FormulaException is thrown and caught here only to
                // produce that message.
                try{
                    //Error in batch process mode, check database
                    throw new FormulaException(43);
                }catch (FormulaException fexc) {
                    logger.error(fexc.getMessage());
                    writeLogLine("Trouble with batch mode: "+bex.getNextException());
                }
            }
        }catch(FormulaException fe){
            logger.error(fe.getMessage());
        }catch (SQLException se){
            EtlRun.log(0,se.getMessage());
        }
        EtlRun.log(1,lineNr," ",inputString," is read\n");
    }
    /**
     * Flush a batch into the database
     * @param nr
     */
    private void flushBatch(int nr){
        // Runs once after the last line so that rows added since the last multiple are stored. nr
        // is the count of lines read, so nr-1 is the index of the last line.
        try{
            preparedStatement.executeBatch();
            preparedStatement.clearParameters();
            preparedStatement.clearBatch();
            new BatchProgress(this,lastFileRead,nr-1);
        }catch(BatchUpdateException bex){
            //Error in batch process mode, check database
            try
            {
                throw new FormulaException(43);
            }catch(FormulaException fex)
            {
                logger.error(fex.getMessage());
                writeLogLine("Trouble with batch mode: "+bex.getNextException());
            }
        }catch(SQLException se){
            EtlRun.log(0,se.getMessage());
        }
    }    
    /**
     * Run VACUUM FULL on the table of the EtlTool
     */
    private void vacuumTable(){
        // VACUUM FULL is PostgreSQL syntax and cannot run inside a transaction block, which the
        // autocommit mode set in loadFromXml allows. Any SQLException is only logged.
        if(connection!=null){
            try(Statement vacuumStatement=getConnection().createStatement()){
                if(etltoolName!=null){
                    vacuumStatement.execute(new StringBuilder("VACUUM FULL ").append(etltoolName).append(";").toString());
                }
            }catch(SQLException vex){
                logger.info("");
            }
        }
    }
    /**
     * Read the datasource stream from the given line and insert its lines in batch mode
     * 
     * @param input
     * @param firstLineRead
     */
    private void readStream(InputStream input, int firstLineRead){
        // linenr counts every physical line from 0, including skipped and blank ones. processLine
        // therefore receives the file position used by batching, everyXLines and line_number.
        int linenr=0;
        try(InputStreamReader reading=new InputStreamReader(input);
            BufferedReader br=new BufferedReader(reading);){
            String nextLine;            
            while((nextLine=br.readLine())!=null){
                // Lines before the start, and lines that are blank after trimming, are counted but
                // not processed.
                if(linenr>=firstLineRead && !"".equals(nextLine.trim())){
                    processLine(nextLine,linenr);
                }
                linenr++;
            }
            // Rows still pending after the last multiple are stored, then the table is vacuumed.
            flushBatch(linenr);
            logger.info("All the datasource file {} is read.",lastFileRead);
            vacuumTable();
        }catch(IOException e){
            EtlRun.log(2,e.toString());
        }
    }
    private void readFileAndInsert(int firstLine)
    {
      // The file is opened from etltoolDirectory and lastFileRead, which loadFromXml sets to the
      // file being read.
      try(InputStream input=new FileInputStream(etltoolDirectory + FileSystems.getDefault().getSeparator() + lastFileRead))
      {
        readStream(input, firstLine);
      }
      catch (IOException e)
      {
        EtlRun.log(0,e.toString());
        throw sneakyThrow(e);
      }
    }
    private void readFileFromLine(String lastLineReadString)
    {
      int firstLine=this.firstLineToRead;
      int lastLineRead=0;
      try
      {
        lastLineRead=Integer.parseInt(lastLineReadString);
      }
      catch (NumberFormatException nfe)
      {
        lastLineRead=0;
      }
      if (lastLineRead >= firstLine) {
        firstLine=lastLineRead + 1;
      }
      readFileAndInsert(firstLine);
    }    
    /**
     *Create the EtlTool from an XML configuration file
     * Used with JAXB annotations
     * 
     * @param xmlFile
     */
    public static void loadFromXml(String xmlFile) throws JAXBException{
    // A null path does nothing.
    if(xmlFile!=null)
    {
      File configFile=new File(xmlFile);
      JAXBContext jaxbContext;
      try
      {
        jaxbContext=JAXBContext.newInstance(EtlControl.class);
        Unmarshaller marshaller=jaxbContext.createUnmarshaller();
        // The unmarshalled object replaces instance, so everything below, and every later instance
        // lookup, works on it.
        instance=(EtlControl)marshaller.unmarshal(configFile);
      }
      catch (JAXBException je)
      {
        EtlRun.log(0,je.getMessage());
        throw sneakyThrow(je);
      }
      // Script output is on only when a mode is given and it does not contain "none".
      instance.scriptCreationUse=((instance.scriptCreationMode != null) && (!"".equals(instance.scriptCreationMode)) && (!instance.scriptCreationMode.contains(valueNone)));
      if ((EtlRun.isDebugEnabled()) && (EtlRun.getLevel() > 0))
      {
        logger.info("EtlTool name: {}",instance.etltoolName);
        logger.info("EtlTool folder: {}",instance.etltoolDirectory);
        logger.info("EtlTool date format: {}",instance.etltoolDateFormat);
        logger.info("{}{}",linePrefix,instance.firstLineToRead);
        logger.info("Last file read: {}",instance.lastFileRead);
        logger.info("Last line read: {}",instance.lastLineRead);
        logger.info("Every x lines: {}",instance.everyXLines);
        logger.info("Data lines unique: {}",instance.dataLinesUnique);
        logger.info("Script creation mode: {}",instance.scriptCreationMode);
        logger.info("Script creation use: {}",instance.scriptCreationUse);
        logger.info("Float precision: {}",instance.floatPrecision);
        logger.info("Database url: {}",instance.databaseUrl);
        logger.info("Database user: {}",instance.databaseUser);
        // The password itself is not logged; only a mask or null appears.
        logger.info("Database password: {}",instance.databasePassword==null?null:"********");
      }
      // This connection is used for the table checks, entity ids, the prepared INSERT and all
      // batches until the cleanup at the end of this method.
      instance.connection=DatabaseHelper.openConnection(instance);
      EtlRun.log(1,"Establishing global connection");
            
      instance.lastRawDataId=DatabaseHelper.nextId(instance.etltoolName,rawDataIdName,instance.connection);
      int fieldnr=instance.fields.size();
      StringBuilder databaseTableAttributes=new StringBuilder();
      StringBuilder fillValues=new StringBuilder();
      // One placeholder per field not marked "no", in list order; date and entity fields write to
      // the fixed date and entity_id columns. Fields date d, entity c, yes v and no x give INSERT
      // INTO t(date,entity_id,v) VALUES(?,?,?);
      databaseTableAttributes.append("INSERT INTO ").append(instance.etltoolName).append("(");
      fillValues.append(" VALUES(");
      for (int i=0;i < fieldnr;i++)
      {
        Field f=instance.fields.get(i);
        if (!valueNo.equals(f.use))
        {
          String curFieldName=null;
          if (typeDate.equals(f.use)) {
        	  curFieldName="date";
          }else if (useEntity.equals(f.use)){
              curFieldName=entityIdName;
          }else{
              curFieldName=f.name;
          }
          // A comma goes before every column except the first, which is detected by the values
          // list still ending in '('.
          if (!fillValues.toString().endsWith("(")){
                databaseTableAttributes.append(",");
                fillValues.append(",");
          }
          databaseTableAttributes.append(curFieldName);
          fillValues.append("?");
        }
        EtlRun.log(1,f.name, " ", f.label, " ", f.use, " ", f.operator, " ", f.operand, " ", f.type);
      }
      databaseTableAttributes.append(")");
      fillValues.append(");");
      // The statement is prepared only when none exists. The cleanup at the end sets it to null,
      // so a later call prepares it again.
      if(instance.preparedStatement==null){
          try{
                String sql=databaseTableAttributes.append(fillValues).toString();
                EtlRun.log(0,sql);
                // Autocommit makes each executeBatch permanent at once and lets VACUUM run.
                instance.connection.setAutoCommit(true);
                //Batch, all inserts at once
                instance.preparedStatement=instance.connection.prepareStatement(sql);
          }catch(SQLException sqle){
                EtlRun.log(0,sqle.getMessage());
                throw sneakyThrow(sqle);
          }
      }
      
      // Shared tables are created before the tool's own table. entities and entities_groups come
      // first because entities_to_groups and the raw data table refer to them, and etltool_tables
      // with its trigger function comes before the tool registers itself.
      if (!DatabaseHelper.tableExists("entities", instance.connection, false))
      {
        if (instance.connection != null)
        {
          try(Statement statement=instance.connection.createStatement();){
            if (DatabaseHelper.isPostgres())
            {
              statement.executeUpdate("CREATE TABLE entities(entity_id integer NOT NULL,entity_name text, CONSTRAINT pk_entity_id PRIMARY KEY (entity_id), CONSTRAINT un_entity_name UNIQUE (entity_name)) WITHOUT OIDS;");
              statement.executeUpdate("ALTER TABLE entities OWNER TO " + DatabaseHelper.getSetting("user") + ";");
            }
            if (DatabaseHelper.isMysql()) {
              statement.executeUpdate("CREATE TABLE entities(entity_id integer NOT NULL AUTO_INCREMENT,entity_name VARCHAR(128), CONSTRAINT pk_entity_id PRIMARY KEY (entity_id), CONSTRAINT un_entity_name UNIQUE (entity_name));");
            }
            statement.executeUpdate("CREATE INDEX idx_entities ON entities USING btree (entity_name);");
          }
          catch (SQLException sqle)
          {
            logger.error(sqle.getMessage());
          }
        }
        else
        {
          EtlRun.log(2,connectErrorMessage);
        }
      }
      if ((!DatabaseHelper.tableExists("entities_groups", instance.connection, false)) && (instance.connection != null)){
          try(Statement statement=instance.connection.createStatement()){
              if (DatabaseHelper.isPostgres()){
                  statement.executeUpdate("CREATE TABLE entities_groups(entities_group_id INTEGER NOT NULL, entities_group_name text NOT NULL, CONSTRAINT pk_entities_group_id PRIMARY KEY (entities_group_id), CONSTRAINT un_entities_group_name UNIQUE (entities_group_name)) WITHOUT OIDS;");
                  statement.executeUpdate("ALTER TABLE entities_groups OWNER TO " + DatabaseHelper.getSetting("user") + ";");
              }
              if (DatabaseHelper.getSetting("url").toLowerCase(Locale.getDefault()).contains("mysql")){
                  statement.executeUpdate("CREATE TABLE entities_groups(entities_group_id INTEGER NOT NULL AUTO_INCREMENT, entities_group_name VARCHAR(128) NOT NULL, CONSTRAINT pk_entities_group_id PRIMARY KEY (entities_group_id), CONSTRAINT un_entities_group_name UNIQUE (entities_group_name));");
              }
              statement.executeUpdate("CREATE INDEX idx_entities_groups ON entities_groups USING btree(entities_group_name);");
          }catch (SQLException sqle){
              logger.error(sqle.getMessage());
          }
      }
      if ((!DatabaseHelper.tableExists("entities_to_groups", instance.connection, false)) && (instance.connection != null))
      {
        try(Statement statement=instance.connection.createStatement();)
        {
          if (DatabaseHelper.isPostgres())
          {
            statement.executeUpdate("CREATE TABLE entities_to_groups(entities_group_id INTEGER NOT NULL, entity_id integer NOT NULL, CONSTRAINT pk_entities_to_groups PRIMARY KEY (entities_group_id, entity_id), CONSTRAINT fk_entities_group_id FOREIGN KEY (entities_group_id) REFERENCES entities_groups (entities_group_id) MATCH SIMPLE ON UPDATE NO ACTION ON DELETE NO ACTION, CONSTRAINT fk_entity_id FOREIGN KEY (entity_id) REFERENCES entities (entity_id) MATCH SIMPLE ON UPDATE NO ACTION ON DELETE NO ACTION, CONSTRAINT un_entities_to_groups_id UNIQUE (entities_group_id, entity_id)) WITHOUT OIDS;");
            statement.executeUpdate("ALTER TABLE entities_to_groups OWNER TO " + DatabaseHelper.getSetting("user") + ";");
          }
          if (DatabaseHelper.isMysql()) {
            statement.executeUpdate("CREATE TABLE entities_to_groups(entities_group_id INTEGER NOT NULL AUTO_INCREMENT, entity_id integer NOT NULL, CONSTRAINT pk_entities_to_groups PRIMARY KEY (entities_group_id, entity_id), CONSTRAINT fk_entities_group_id FOREIGN KEY (entities_group_id) REFERENCES entities_groups (entities_group_id) MATCH SIMPLE ON UPDATE NO ACTION ON DELETE NO ACTION, CONSTRAINT fk_entity_id FOREIGN KEY (entity_id) REFERENCES entities (entity_id) MATCH SIMPLE ON UPDATE NO ACTION ON DELETE NO ACTION, CONSTRAINT un_entities_to_groups_id UNIQUE (entities_group_id, entity_id));");
          }
        }
        catch (SQLException sqle)
        {
          logger.error(sqle.getMessage());
        }
      }
      if (!DatabaseHelper.tableExists("etltool_tables", instance.connection, false))
      {
        if (instance.connection != null)
        {
          try(Statement statement=instance.connection.createStatement())
          {
            if (DatabaseHelper.isPostgres())
            {
              statement.executeUpdate("CREATE TABLE etltool_tables(table_id integer NOT NULL, CONSTRAINT pk_table_id PRIMARY KEY (table_id), CONSTRAINT un_table_name UNIQUE (table_name), table_name text) WITHOUT OIDS;");
              statement.executeUpdate(DatabaseHelper.joinSql("ALTER TABLE etltool_tables OWNER TO ",DatabaseHelper.getSetting("user"),";"));
              statement.executeUpdate(DatabaseHelper.joinSql("CREATE OR REPLACE FUNCTION fct_delete_etltool_table_line()\nRETURNS trigger AS\n$BODY$DECLARE\nvar integer;\nBEGIN\n","var = (SELECT COUNT(*) FROM pg_tables WHERE tablename LIKE TG_ARGV[0]);\nIF var = 0 THEN\n  DELETE FROM ETLTOOL_TABLES WHERE TABLE_NAME LIKE TG_ARGV[0];\n","  EXECUTE 'DROP TRIGGER tger_delete_'||TG_ARGV[0]||'_table ON ETLTOOL_TABLES';\nEND IF;\nRETURN NEW;\nEND;$BODY$\nLANGUAGE 'plpgsql' VOLATILE;\n",";"));
              statement.executeUpdate(DatabaseHelper.joinSql("ALTER FUNCTION fct_delete_etltool_table_line() OWNER TO ",DatabaseHelper.getSetting("user"),";"));
              statement.executeUpdate(DatabaseHelper.joinSql("GRANT EXECUTE ON FUNCTION fct_delete_etltool_table_line() TO ",DatabaseHelper.getSetting("user"),";"));
            }
            if (DatabaseHelper.isMysql())
            {
              String createEtlToolTables="CREATE TABLE etltool_tables(table_id integer NOT NULL AUTO_INCREMENT, CONSTRAINT pk_table_id PRIMARY KEY (table_id), CONSTRAINT un_table_name UNIQUE (table_name), table_name VARCHAR(128));";
              statement.executeUpdate(createEtlToolTables);
            }
          }
          catch (SQLException sqle)
          {
            logger.error(sqle.getMessage());
          }
        }
        else
        {
          EtlRun.log(2,connectErrorMessage);
        }
      }
      // Built the same way as in createRawDataTable, except that numeric columns are DOUBLE on
      // MySQL.
      if (!DatabaseHelper.tableExists(instance.etltoolName, instance.connection, false))
      {
        if (instance.connection != null)
        {
          Statement stmt=null;
          StringBuilder createTableQuery=null;
          StringBuilder unique=null;
          try
          {
            stmt=instance.connection.createStatement();
            unique=new StringBuilder("");
            if (DatabaseHelper.isPostgres()) {
              createTableQuery=new StringBuilder("CREATE TABLE ").append(instance.etltoolName).append("(raw_data_id SERIAL,entity_id INTEGER NOT NULL,date TIMESTAMP WITHOUT TIME ZONE NOT NULL,");
            }
            if (DatabaseHelper.isMysql()) {
              createTableQuery=new StringBuilder("CREATE TABLE ").append(instance.etltoolName).append("(raw_data_id INTEGER NOT NULL AUTO_INCREMENT,entity_id INTEGER NOT NULL,date TIMESTAMP NOT NULL,");
            }
            int nrField=instance.fields.size();
            for (int i=0;i < nrField;i++)
            {
              Field curField=instance.fields.get(i);
              if (valueYes.equals(curField.use))
              {
                createTableQuery.append(curField.name);
                if (typeText.equals(curField.type)) {
                  if (DatabaseHelper.isPostgres()) {
                    createTableQuery.append(" TEXT,");
                  }
                  if (DatabaseHelper.isMysql()) {
                    createTableQuery.append(" VARCHAR(128),");
                  }
                }
                if (typeDate.equals(curField.type)) {
                  if (DatabaseHelper.isPostgres()) {
                    createTableQuery.append(" TIMESTAMP WITHOUT TIME ZONE NOT NULL,");
                  }
                  if (DatabaseHelper.isMysql()) {
                    createTableQuery.append(" TIMESTAMP NOT NULL,");
                  }
                }
                if (typeNumeric.equals(curField.type)) {
                  createTableQuery.append(DatabaseHelper.isMysql()?" DOUBLE,":" NUMERIC,");
                }
                unique.append(",");
                unique.append(curField.name);
              }
            }
            if (DatabaseHelper.isPostgres()) {
              createTableQuery.append("CONSTRAINT pk_").append(instance.etltoolName).append("_raw_data_id PRIMARY KEY (raw_data_id), CONSTRAINT fk_").append(instance.etltoolName).append("_entity_id FOREIGN KEY (entity_id) REFERENCES entities (entity_id) MATCH SIMPLE ON UPDATE NO ACTION ON DELETE NO ACTION) WITHOUT OIDS;");
            }
            if (DatabaseHelper.isMysql()) {
              createTableQuery.append("CONSTRAINT pk_").append(instance.etltoolName).append("_raw_data_id PRIMARY KEY (raw_data_id), CONSTRAINT fk_").append(instance.etltoolName).append("_entity_id FOREIGN KEY (entity_id) REFERENCES entities (entity_id) MATCH SIMPLE ON UPDATE NO ACTION ON DELETE NO ACTION);");
            }
            EtlRun.log(0,createTableQuery);
            stmt.executeUpdate(createTableQuery.toString());
            if (DatabaseHelper.isPostgres()) {
              stmt.executeUpdate(new StringBuilder("ALTER TABLE ").append(instance.etltoolName).append(" OWNER TO ").append(DatabaseHelper.getSetting("user")).append(";").toString());
            }
          }
          catch (SQLException sqlex)
          {
            logger.error(sqlex.getMessage());
          }
          // Registration and trigger creation each have their own try, so a name already listed,
          // or an existing trigger, does not stop the index step.
          try
          {
            if (DatabaseHelper.isPostgres()) {
              stmt.executeUpdate("INSERT INTO etltool_tables(table_id, table_name) VALUES((SELECT CASE WHEN COUNT(table_id)=0 THEN 1 ELSE MAX(table_id)+1 END FROM etltool_tables),'" + instance.etltoolName + "');");
            }
            if (DatabaseHelper.isMysql()) {
              stmt.executeUpdate("INSERT INTO etltool_tables(table_name) VALUES('" + instance.etltoolName + "');");
            }
          }
          catch (SQLException sqle)
          {
            EtlRun.log(1,instance.etltoolName, " inserted inside etltool_tables");
          }
          try
          {
            stmt.executeUpdate("CREATE TRIGGER tger_delete_" + instance.etltoolName + "_table\nBEFORE INSERT OR UPDATE\nON etltool_tables\nFOR EACH ROW\nEXECUTE PROCEDURE fct_delete_etltool_table_line('" + instance.etltoolName + "');\n");
          }
          catch (SQLException sqlex)
          {
            logger.info("");
          }
          createTableQuery=new StringBuilder("CREATE ");
          if (instance.dataLinesUnique) {
            createTableQuery.append("UNIQUE ");
          }
          try
          {
            createTableQuery.append("INDEX idx_").append(instance.etltoolName).append("_raw_data ON ").append(instance.etltoolName).append(" USING btree (entity_id,date").append(unique.toString()).append(");");
            stmt.executeUpdate(createTableQuery.toString());
            EtlRun.log(2,createTableQuery);
          }
          catch (SQLException sqlex) {}
          // Columns follow the same mapping as the INSERT: entity to entity_id, date to date,
          // others by name, and fields marked "no" left out.
          if (instance.dataLinesUnique) {
            try
            {
              int fieldnr2=instance.fields.size();
              StringBuilder alterTable=new StringBuilder("ALTER TABLE ").append(instance.etltoolName).append(" ADD CONSTRAINT un_")
              .append(instance.etltoolName).append("_raw_data UNIQUE(");
              for (int j=0;j < fieldnr2;j++)
              {
                Field f=instance.fields.get(j);
                if ((!rawDataIdName.equals(f.name)) && (!valueNo.equals(f.use))) {
                  if (!alterTable.toString().endsWith("(")) {
                    alterTable.append(",");
                  }
                  if (useEntity.equals(f.use)) {
                    alterTable.append(entityIdName);
                  } else if (typeDate.equals(f.use)) {
                    alterTable.append("date");
                  } else {
                    alterTable.append(f.name);
                  }
                }
              }
              alterTable.append(");");
              stmt.executeUpdate(alterTable.toString());
              EtlRun.log(1,alterTable);
            }
            catch (SQLException sqlex) {}
          }
          DatabaseHelper.close(stmt);
        }
        else
        {
          EtlRun.log(2,connectErrorMessage);
        }
      }
      else
      {
        EtlRun.log(0,"Table ", instance.etltoolName, " already exists");
      }
      try
      {
        // A missing directory, or one that cannot be listed, only logs, and no file is read.
        File dir=new File(instance.etltoolDirectory);
        String[] children=dir.list();
        int count=0;
        if (children != null) {
          count=children.length;
        }
        if (children == null)
        {
          logger.info("Directory does not exist or is not a Directory");
        }
        else
        {
          // Each .xls file without a .txt of the same base name is converted first, so the loop
          // below picks up its text version.
          for (int i=0;i < count;i++)
          {
            String fileName=children[i];
            File textFile=new File(instance.etltoolDirectory + FileSystems.getDefault().getSeparator() + fileName.replace("xls", "txt"));
            if ((fileName != null) && (fileName.endsWith(".xls")) && (!textFile.exists())) {
              ExcelConverter.convertToText(new File(instance.etltoolDirectory + FileSystems.getDefault().getSeparator() + children[i]),instance);
            }
          }
          //in name order, so that no file older than the last one read is passed
          for (String currentFile : Arrays.stream(dir.list()).sorted().toList()) {
            // The directory is listed again for this loop, so text files just made from .xls files
            // are included. Only .txt and .csv names are considered.
            if ((currentFile != null) && ((currentFile.endsWith(".txt")) || (currentFile.endsWith(".csv"))))
            {
              if (EtlRun.isDebugEnabled())
              {
                logger.info("file to read: {} last file read: {}",currentFile,instance.lastFileRead);
              }
              // Resetting logDate gives this file a new timestamp and a new elapsed-time origin.
              // The "is read" line is written for every candidate file, including those skipped
              // below.
              instance.setLogDate(null);
              instance.writeLogLine("file " + currentFile + " is read");
              if (currentFile != null) {
                // Names compare as plain strings. With "b.csv" as the last file, "a.csv" is
                // skipped, "b.csv" resumes from lastLineRead, and "c.csv" becomes the new last
                // file and is read from its start.
                if ((instance.lastFileRead == null) || (instance.lastFileRead.compareTo(currentFile) < 0) || (instance.lastFileRead.length() == 0))
                {
                  instance.lastFileRead=currentFile;
                  instance.setLastLineRead(0);
                }
              }
              if ((instance.lastFileRead != null) && (instance.lastFileRead.equals(currentFile)))
              {
                if (EtlRun.isDebugEnabled()) {
                  logger.info("{} {}",currentFile,instance.lastLineRead);
                }
                instance.lastFileRead=currentFile;
                // Rejected lines are counted per file and summarised in the log.
                instance.setRejectedLines(0);
                instance.readFileFromLine(String.valueOf(instance.lastLineRead));
                if (instance.rejectedLines == 0) {
                  instance.writeLogLine("No rejected line in file \"" + currentFile + "\"");
                } else if (instance.rejectedLines == 1) {
                  instance.writeLogLine("1 rejected line in file \"" + currentFile + "\"");
                } else {
                  instance.writeLogLine(instance.rejectedLines + " rejected lines in file \"" + currentFile + "\"");
                }
                // Whole seconds since logDate, which the "is read" line set for this file.
                instance.writeLogLine("Elapsed time: " + (new Date().getTime() - instance.logDate.getTime()) / 1000L + " second(s)");
                instance.writeLogLine("");
              }
            }
          }
        }
      }
      catch (Exception e)
      {
        // Any exception during the scan is logged, and the cleanup below still runs.
        EtlRun.log(0,e.getMessage());
      }
      // Statement and connection are closed and set to null, so a later run opens and prepares
      // them again.
      DatabaseHelper.close(instance.preparedStatement);
      instance.preparedStatement=null;
      DatabaseHelper.close(instance.connection);
      instance.connection=null;
      logger.info("You can close the EtlTool window.");
    }
    }
    /**
     * Each of these writer helpers emits one optional attribute, only when it holds a value, in
     * the same form that writeControlFile writes inline.
     */
    private final void writeEveryXLines(FileWriter writer) throws IOException{
        if(this.everyXLines>0){
            writer.append(" every_x_lines=\"");
            writer.append(String.valueOf(this.everyXLines));
            writer.append("\"");
        }
    }
    private final void writeScriptCreationMode(FileWriter writer) throws IOException{
        if(scriptCreationMode!=null && !"".equals(scriptCreationMode)){
            writer.append(" script_creation_mode=\"");
            writer.append(scriptCreationMode);
            writer.append("\"");
        }
    }
    private final void writeFloatPrecision(FileWriter writer) throws IOException{
        if(floatPrecision!=null && !"".equals(floatPrecision)){
            writer.append(" float_precision=\"");
            writer.append(floatPrecision);
            writer.append("\"");
        }
    }
    private final void writeDatabaseUrl(FileWriter writer) throws IOException{
        if(databaseUrl!=null && !"".equals(databaseUrl)){
            writer.append(" database_url=\"");
            writer.append(databaseUrl);
            writer.append("\"");
        }
    }
    private final void writeDatabaseUser(FileWriter writer) throws IOException{
        if(databaseUser!=null && !"".equals(databaseUser)){
            writer.append(" database_user=\"");
            writer.append(databaseUser);
            writer.append("\"");
        }
    }
    private final void writeDatabasePassword(FileWriter writer) throws IOException{
        if(databasePassword!=null && !"".equals(databasePassword)){
            writer.append(" database_password=\"");
            writer.append(databasePassword);
            writer.append("\"");
        }
    }
    private final void writeBatchLines(FileWriter writer) throws IOException{
        if(batchLines>0){
            writer.append(" batch_lines=\"");
            writer.append(String.valueOf(batchLines));
            writer.append("\"");
        }
    }
    /**
     * Writes one field element per field. Only the operand's double quotes are escaped, as &#34;,
     * and labels are not written.
     */
    private final void writeFieldElements(FileWriter writer) throws IOException{
        int fieldNr=fields.size();
        for(int i=0;i < fieldNr;i++){
            Field f=fields.get(i);
            writer.append("\t<field name=\"");
            writer.append(f.name);
            writer.append("\" use=\"");
            writer.append(f.use);
            writer.append("\" operator=\"");
            writer.append(f.operator);
            writer.append("\" operand=\"");
            writer.append(f.operand.replace("\"", "&#34;"));
            writer.append("\"");
            writer.append(" type=\"");
            writer.append(f.type);
            writer.append("\" mode=\"");
            writer.append(f.mode);
            writer.append("\"></field>\n");
        }
    }
    /**
     * Write the control_file.xml of the EtlTool inside its directory
     *
     * @param fileName last file read
     * @param lastLineRead last line read
     */
    public final void writeControlFile(String fileName, int lastLineRead){
        // Nothing is written without a directory. The attribute names match the JAXB annotations,
        // so loadFromXml can read the file back.
        if(etltoolDirectory!=null){
            // FileWriter without the append flag replaces any previous control file.
            try(FileWriter fw=new FileWriter(etltoolDirectory+"/control_file.xml")){
                fw.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
                // An internal DTD declares the control and field attributes and marks the optional
                // ones #IMPLIED.
                fw.append("<!DOCTYPE control [\n");
                fw.append("<!ELEMENT control (field+)>\n");
                fw.append("\t<!ELEMENT field (#PCDATA)>\n");
                fw.append("\n\t<!ATTLIST control \n");
                fw.append("\tetltool_name CDATA #REQUIRED\n");
                fw.append("\tetltool_directory CDATA #REQUIRED\n");
                fw.append("\tetltool_date_format CDATA #REQUIRED\n");
                fw.append("\tfirst_line_to_read CDATA #REQUIRED\n");
                fw.append("\tlast_file_read CDATA #REQUIRED\n");
                fw.append("\tlast_line_read CDATA #REQUIRED\n");
                fw.append("\tdata_lines_unique CDATA #REQUIRED\n");
                fw.append("\tevery_x_lines CDATA #IMPLIED\n");
                fw.append("\tscript_creation_mode CDATA #IMPLIED\n");
                fw.append("\tfloat_precision CDATA #IMPLIED\n");
                fw.append("\tdatabase_url CDATA #IMPLIED\n");
                fw.append("\tdatabase_user CDATA #IMPLIED\n");
                fw.append("\tdatabase_password CDATA #IMPLIED\n");
                fw.append("\tbatch_lines CDATA #IMPLIED>\n");
                fw.append("\n\t<!ATTLIST field \n");
                fw.append("\tname CDATA #REQUIRED\n");
                fw.append("\tuse CDATA #REQUIRED\n");
                fw.append("\toperator CDATA #REQUIRED\n");
                fw.append("\toperand CDATA #REQUIRED\n");
                fw.append("\ttype CDATA #REQUIRED\n");
                fw.append("\tmode CDATA #IMPLIED>\n");
                fw.append("]>\n");
                fw.append("<control etltool_name=\"");
                fw.append(this.etltoolName);
                fw.append("\" etltool_directory=\"");
                fw.append(this.etltoolDirectory);
                fw.append("\" etltool_date_format=\"");
                fw.append(this.etltoolDateFormat);
                fw.append("\" first_line_to_read=\"");
                fw.append(String.valueOf(this.firstLineToRead));
                fw.append("\" last_file_read=\"");
                // The last file and line come from the arguments, not from the lastFileRead and
                // lastLineRead fields.
                fw.append(fileName);
                fw.append("\" last_line_read=\"");
                fw.append(String.valueOf(lastLineRead));
                fw.append("\" data_lines_unique=\"");
                fw.append(String.valueOf(this.dataLinesUnique));
                fw.append("\"");
                // Optional attributes are written only when set, so on reload their fields keep
                // their defaults.
                if(this.everyXLines>0){
                    fw.append(" every_x_lines=\"");
                    fw.append(String.valueOf(this.everyXLines));
                    fw.append("\"");
                }
                if(this.scriptCreationMode!=null && !"".equals(this.scriptCreationMode)){
                    fw.append(" script_creation_mode=\"");
                    fw.append(this.scriptCreationMode);
                    fw.append("\"");
                }
                if(this.floatPrecision!=null && !"".equals(this.floatPrecision)){
                    fw.append(" float_precision=\"");
                    fw.append(this.floatPrecision);
                    fw.append("\"");
                }
                if(this.databaseUrl!=null && !"".equals(this.databaseUrl)){
                    fw.append(" database_url=\"");
                    fw.append(this.databaseUrl);
                    fw.append("\"");
                }
                if(this.databaseUser!=null && !"".equals(this.databaseUser)){
                    fw.append(" database_user=\"");
                    fw.append(this.databaseUser);
                    fw.append("\"");
                }
                if(this.databasePassword!=null && !"".equals(this.databasePassword)){
                    fw.append(" database_password=\"");
                    fw.append(this.databasePassword);
                    fw.append("\"");
                }
                if(this.batchLines>0){
                    fw.append(" batch_lines=\"");
                    fw.append(String.valueOf(this.batchLines));
                    fw.append("\"");
                }
                fw.append(">\n");
                int fieldNr=this.fields.size();
                for(int i=0;i < fieldNr;i++){
                    Field f=this.fields.get(i);
                    fw.append("\t<field name=\"");
                    fw.append(f.name);
                    fw.append("\" use=\"");
                    fw.append(f.use);
                    fw.append("\" operator=\"");
                    fw.append(f.operator);                
                    fw.append("\" operand=\"");
                    fw.append(f.operand.replace("\"", "&#34;"));
                    fw.append("\"");
                    fw.append(" type=\"");
                    fw.append(f.type);
                    fw.append("\" mode=\"");
                    fw.append(f.mode);
                    fw.append("\"></field>\n");
                }
                fw.append("</control>\n");
                EtlRun.log(0,"Writing control_file.xml for EtlTool ",this.etltoolName);
            }catch(IOException ioe){
                EtlRun.log(1,"Can not write control_file.xml in ",etltoolDirectory);
            }
        }
    }
    /**
     * Closes the argument only when it implements Closeable; any other object, null included, is
     * ignored. An IOException from close reaches the caller.
     */
    public static void closeQuietly(Object closeable) throws IOException{
        if(closeable instanceof Closeable){
            ((Closeable)closeable).close();
        }
    }
    private int getLastLineRead(){
        return lastLineRead;
    }
    /**
     * Bound to last_line_read; readFileFromLine resumes after this line.
     */
    @XmlAttribute(name="last_line_read")
    public final void setLastLineRead(int lastLineRead){
        this.lastLineRead=lastLineRead;
    }    
    private int getBatchLines(){
        return batchLines;
    }
    @XmlAttribute(name="batch_lines")
    public final void setBatchLines(int batchLines){
        this.batchLines=batchLines;
    }
    private boolean getDataLinesUnique(){
        return dataLinesUnique;
    }
    /**
     * Carries no annotation, because the data_lines_unique attribute is bound directly to the
     * field.
     */
    public final void setDataLinesUnique(boolean dataLinesUnique){
        this.dataLinesUnique=dataLinesUnique;
    }
    /**
     * Rethrow a checked exception without declaring it
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E{
        // E is inferred as an unchecked type at each call site, so the unchecked cast lets a
        // checked exception leave unchanged without a throws clause. The RuntimeException return
        // type only lets callers write throw sneakyThrow(e), so the compiler sees that path end.
        throw (E)thrown;
    }
}
