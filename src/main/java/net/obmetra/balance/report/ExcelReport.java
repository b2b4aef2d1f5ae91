/*
 * Builds a spreadsheet report from a list of Measurements by loading the report.xls template from
 * the app assets, writing values into the template's named cell ranges, and saving the workbook
 * under the project name. The constructor splits each Measurements into four parallel lists so
 * that index i of every list, and cell i of every named range, belong to the same entry. fillData
 * writes the language cells and then each FillCell range in turn: fill finds the range by the enum
 * constant's name, reads the value through a reflected public field, and takes its source list
 * from getListFor. setProjectName has to be called before save, since save returns false while no
 * name is set.
 */
package net.obmetra.balance.report;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.obmetra.balance.R;
import net.obmetra.balance.xml.Measurements;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.AreaReference;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.util.CellReference;

public class ExcelReport {

    /**
     * Built and filled in the constructor; save only writes it out.
     */
    private HSSFWorkbook mWorkBook;
    /**
     * The four lists are filled in one loop, so the same index in each points to parts of the same
     * Measurements.
     */
    private List<Object> measurementsRoot;
    private List<Object> measurements = new ArrayList<Object>();
    private List<Object> sensors;
    private List<Object> predefinedValues;


    private String projectName;
    /**
     * Rows 0 and 1 of the first sheet hold the language cells in this column.
     */
    private static final int LANGUAGE_COLUMN = 24;//Y
    private Context context;

    /**
     * All cells are filled here, so the object is ready to save once constructed. Any IOException
     * while opening or parsing the template becomes an IllegalStateException. With an empty list
     * only the language cells get values.
     */
    public ExcelReport(Context context, List<Measurements> measurementsList) {
        this.measurementsRoot = new ArrayList<Object>(measurementsList.size());
        this.measurements = new ArrayList<Object>(measurementsList.size());
        this.sensors = new ArrayList<Object>(measurementsList.size());
        this.predefinedValues = new ArrayList<Object>(measurementsList.size());

        this.context = context;
        for(Measurements measurement : measurementsList){
            this.measurements.add(measurement.measurement);
            this.sensors.add(measurement.sensor);
            this.measurementsRoot.add(measurement);
            this.predefinedValues.add(measurement.predefinedValues);
        }
        POIFSFileSystem fileSystem = null;
        try {
            fileSystem = new POIFSFileSystem(context.getAssets().open("report.xls"));
            mWorkBook = new HSSFWorkbook(fileSystem);
            fillData();

        } catch (IOException e) {
            throw new IllegalStateException("Add report.xml template to assets");
        }


    }

    /**
     * The language cells come first; each range after that is filled on its own and does not
     * depend on the others.
     */
    private void fillData() {

        fillLanguages();

        fill(ExcelConstants.FillCell.NAME_PLACE_RANGE);
        fill(ExcelConstants.FillCell.VALVE_ID_RANGE);
        fill(ExcelConstants.FillCell.VALVE_TYPE_RANGE);
        fill(ExcelConstants.FillCell.VALVE_SIZE_RANGE);
        fill(ExcelConstants.FillCell.DP_RANGE);
        fill(ExcelConstants.FillCell.DP_UNIT_RANGE);
        fill(ExcelConstants.FillCell.FLOW_RANGE);
        fill(ExcelConstants.FillCell.FLOW_UNIT_RANGE);
        fill(ExcelConstants.FillCell.FLOW_FACTOR_UNIT);
        fill(ExcelConstants.FillCell.KV_RANGE);
        fill(ExcelConstants.FillCell.POSITION_RANGE);
        fill(ExcelConstants.FillCell.DPMIN_RANGE);
        fill(ExcelConstants.FillCell.DPMIN_UNIT_RANGE);
        fill(ExcelConstants.FillCell.LAMBDA_RANGE);
        fill(ExcelConstants.FillCell.TERMINAL_REMARKS_RANGE);
        fill(ExcelConstants.FillCell.SERIAL_NUMBER_RANGE);


        fill(ExcelConstants.FillCell.SV_FLOW_RANGE);
        fill(ExcelConstants.FillCell.SV_DP_RANGE);
        fill(ExcelConstants.FillCell.SV_KV_RANGE);
        fill(ExcelConstants.FillCell.SV_POS_RANGE);
        


    }

    /**
     * Writes the rplocale raw resource text to row 0 at LANGUAGE_COLUMN, the fixed text "English"
     * to row 0 column 5, and the device language label to row 1 at LANGUAGE_COLUMN. Missing cells
     * are created, but both rows must already exist in the template.
     */
    private void fillLanguages() {
        //RPLocale
        Cell cell = mWorkBook.getSheetAt(0).getRow(0).getCell(LANGUAGE_COLUMN);
        if(cell == null){
            cell = mWorkBook.getSheetAt(0).getRow(0).createCell(LANGUAGE_COLUMN);
        }


        String content = getRPLocaleString();

        cell.setCellValue(content);

        cell = mWorkBook.getSheetAt(0).getRow(0).getCell(5);
        if(cell == null){
            cell = mWorkBook.getSheetAt(0).getRow(0).createCell(5);
        }
        cell.setCellValue("English");
        //Language
        cell = mWorkBook.getSheetAt(0).getRow(1).getCell(LANGUAGE_COLUMN);
        if(cell == null){
            cell = mWorkBook.getSheetAt(0).getRow(1).createCell(LANGUAGE_COLUMN);
        }
        Locale locale  = Locale.getDefault();
        // ENGLISH is the fallback: a device language of "de" gives "Deutsch", while "pt" matches
        // no code and gives "English".
        ExcelReport.Language language = Language.ENGLISH;
        for(Language l: Language.values()){
            if(l.code.compareTo(locale.getLanguage()) == 0){
                language = l;
                break;
            }
        }


        cell.setCellValue(language.label);

    }

    /**
     * Reads the resource as UTF-8 line by line and joins the lines with no separator, so "a" and
     * "b" on two lines become "ab". Returns null if reading fails.
     */
    private String getRPLocaleString() {
        InputStream stream = context.getResources().openRawResource(R.raw.rplocale);
        InputStreamReader inputreader = new InputStreamReader(stream, Charset.forName("UTF-8"));

        BufferedReader buffreader = new BufferedReader(inputreader);

        String line;
        StringBuilder text = new StringBuilder();

        try {
            while ((line = buffreader.readLine()) != null) {
                text.append(line);
            }
        } catch (IOException e) {
            return null;
        } finally {
            try {
                buffreader.close();
            } catch (IOException e) {
            }
        }
        return text.toString();
    }

    /**
     * The template must define a workbook name equal to each FillCell constant's name. The field
     * comes from the constant's object class and field name, and the list from its object type.
     */
    private void fill(ExcelConstants.FillCell fillCell){
        Cell[] cells = getCellsByName(mWorkBook, fillCell.name());
        Field objField = getFieldFor(fillCell);
        List<Object> objList = getListFor(fillCell.getObjType());
         switch (fillCell){
            case VALVE_ID_RANGE:

            case VALVE_SIZE_RANGE:

            case VALVE_TYPE_RANGE:

            case KV_RANGE:

            case POSITION_RANGE:
            case NAME_PLACE_RANGE:

            case LAMBDA_RANGE:
            case TERMINAL_REMARKS_RANGE:
            case FLOW_FACTOR_UNIT:

            case SV_KV_RANGE:
            case SV_POS_RANGE:
                // These ranges take the field's value as it is.
                fillRange(cells, objField, objList);
                break;

            case FLOW_RANGE:
            case DP_RANGE:
            case DPMIN_RANGE:
            case SV_FLOW_RANGE:
            case SV_DP_RANGE:
                // The field holds a Measurements.Unit, and its value part is written.
                fillUnitRange(cells, objField, ExcelConstants.UnitPart.VALUE, objList);
                break;
            case FLOW_UNIT_RANGE:
            case DP_UNIT_RANGE:
            case DPMIN_UNIT_RANGE:
                // Same as above, but the unit part is written instead of the value.
                fillUnitRange(cells, objField, ExcelConstants.UnitPart.UNIT, objList);
                break;
            case SERIAL_NUMBER_RANGE:
                // A HashSet keeps each sensor name once, so names "S1", "S1", "S2" give "S1, S2"
                // or "S2, S1", because the set's order is not fixed. The joined text goes only
                // into the range's first cell.
                Set<String> ids = new HashSet<String>();
                for(int i = 0; i < sensors.size(); i++){
                    ids.add(((Measurements.Sensor)sensors.get(i)).name);
                }

                // With no sensors, or when the first name the set yields is null, the cell is left
                // as it is.
                if(ids.size() == 0 || ids.iterator().next() == null){
                    break;
                }else{

                    StringBuilder stringBuilder = new StringBuilder();
                    if(ids.size() > 1){
                        int i = 0;
                        for(String id : ids){
                            if(i >0) stringBuilder.append(", ");
                            stringBuilder.append(id);
                            i++;

                        }
                    }else{
                        stringBuilder.append(ids.iterator().next());
                    }
                    cells[0].setCellValue(stringBuilder.toString());
                    break;
                }


        }




    }

    /**
     * Reads each entry in two steps: objField gives a Measurements.Unit, then unitField takes its
     * value or its unit part. A null at either step leaves that cell untouched. The range needs at
     * least as many cells as there are entries, because cell i is indexed directly.
     */
    private void fillUnitRange(Cell[] cells, Field objField, ExcelConstants.UnitPart unit, List<Object> objects) {
        Field unitField = getUnitFieldFor(unit);
        if(unitField == null){
            throw new IllegalStateException("Can't find unit field for part " + unit.name() + " for obj field " + objField.getName());
        }
        for(int i = 0; i < objects.size(); i++){
            try {
                Object obj = objField.get(objects.get(i));
                if(obj == null) continue;
                Object val = unitField.get(obj);
                if(val == null) continue;
                // A Double becomes a numeric cell; anything else is written as text through
                // toString.
                if(val instanceof Double){
                    cells[i].setCellValue((Double) val);
                }else{
                    cells[i].setCellValue(val.toString());
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Same per-index copy as fillUnitRange, but the field value is written directly with no Unit
     * step.
     */
    private void fillRange(Cell[] cells, Field objField, List<Object> objects) {
        for(int i = 0; i < objects.size(); i++){
            try {
                Object obj = objField.get(objects.get(i));
                if(obj == null) continue;
                if(obj instanceof Double){
                    cells[i].setCellValue((Double) obj);
                }else{
                    cells[i].setCellValue(obj.toString());
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

        }
    }
    /**
     * A Double becomes a string with two decimals in the default locale, e.g. 3.14159 gives
     * "3.14"; other values, including null, come back unchanged.
     */
    private Object checkDoubleFormat(Object obj){
        if(obj != null && obj instanceof Double){
            return String.format("%.2f", obj);
        }else{
            return obj;
        }
    }

    /**
     * getField finds only public fields. Returns null if Measurements.Unit has no field with the
     * UnitPart's name.
     */
    private Field getUnitFieldFor(ExcelConstants.UnitPart unit) {
        Field field = null;
        try {
            field = Measurements.Unit.class.getField(unit.getFieldName());
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        return field;
    }

    /**
     * Returns null, after logging, when the class has no public field with the FillCell's field
     * name.
     */
    private Field getFieldFor(ExcelConstants.FillCell fillCell) {
        Field field = null;
        try {
            field = fillCell.getObjType().getClazz().getField(fillCell.getFieldName());
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        return field;
    }

    /**
     * Any type not listed here falls through to the sensors list.
     */
    private List<Object> getListFor(ExcelConstants.Obj_Type objType) {
        switch (objType){
            case MEASUREMENT:
                return measurements;
            case MEASUREMENTS_ROOT:
                return measurementsRoot;
            case SET_VALUES:
                return predefinedValues;
            default:
                return sensors;
        }
    }

    /**
     * Expands the name's area formula into single cell references, keeping the order AreaReference
     * returns them in. Every cell is read from the first sheet, and getCell gives null for cells
     * the template does not contain.
     */
    private Cell[] getCellsByName(HSSFWorkbook workbook, String rangeName){
        Name name = workbook.getName(rangeName);
        AreaReference areaReference = new AreaReference(name.getRefersToFormula());
        CellReference[] crList = areaReference.getAllReferencedCells();

        Cell[] cells = new Cell[crList.length];
        for (int i = 0; i < crList.length; i++) {
            cells[i] = workbook.getSheetAt(0).getRow(crList[i].getRow()).getCell(crList[i].getCol());
        }

        return cells;
    }
    public void setProjectName(String name){
        projectName = name;
    }

    /**
     * Writes to folder/projectName.xls, e.g. "Plant" gives Plant.xls, and replaces the contents of
     * an existing file. Returns true only when the write and the close both succeed. An
     * IOException is logged and false is returned.
     */
    public boolean save(File folder) {
        boolean saved = false;
        if(projectName == null || projectName.isEmpty()) return false;
        try {

            File file = new File(folder, String.format("%s%s",projectName,".xls"));
            // An existing file is reused; otherwise it is created, and if creation returns false
            // nothing is written.
            if(file.exists() || file.createNewFile()){
               FileOutputStream os = new FileOutputStream(file);
                try {
                    mWorkBook.write(os);
                } finally {
                    os.close();
                }
                saved = true;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }



        return saved;
    }


    /**
     * label is the text written to the cell, and code is compared with Locale.getLanguage(). The
     * loop stops at the first constant whose code matches.
     */
    private enum Language{
        CHINESE("Chinese", "zh"),
        ESPANOL("Español","es"),
        DEUTSCH("Deutsch", "de"),
        FRANCAIS("Francais", "fr"),
        SVENSKA("Svenska", "sv"),
        ENGLISH("English","en"),
        SUOMI("Suomi", "fi"),
        TURK("Türk","tr"),
        NORSK("Norsk", "no"),
        ITALIANO("Italiano","it"),
        RUSSIAN("Русский","ru");


        private String label;
        private String code;

        Language(String languageLabel, String languageCode){
            label = languageLabel;
            code = languageCode;
        }



    }
}
