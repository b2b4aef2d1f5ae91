package net.obmetra.balance.report;

import net.obmetra.balance.xml.Measurements;

/**
 * Names of the template's defined ranges and the Measurements fields that fill them.
 */
public class ExcelConstants {

    /**
     * Each constant names a defined name in report.xls and the public field of its object type
     * whose value goes into the range, one cell per measurement.
     */
    public enum FillCell {
        NAME_PLACE_RANGE(Obj_Type.MEASUREMENTS_ROOT, "filename"),
        VALVE_ID_RANGE(Obj_Type.SENSOR, "id"),
        VALVE_TYPE_RANGE(Obj_Type.SENSOR, "model"),
        VALVE_SIZE_RANGE(Obj_Type.SENSOR, "size"),
        SERIAL_NUMBER_RANGE(Obj_Type.SENSOR, "name"),
        POSITION_RANGE(Obj_Type.MEASUREMENT, "position"),
        KV_RANGE(Obj_Type.MEASUREMENT, "kv"),
        FLOW_FACTOR_UNIT(Obj_Type.MEASUREMENT, "flowFactor"),
        DP_RANGE(Obj_Type.MEASUREMENT, "diffpressure"),
        DP_UNIT_RANGE(Obj_Type.MEASUREMENT, "diffpressure"),
        FLOW_RANGE(Obj_Type.MEASUREMENT, "flow"),
        FLOW_UNIT_RANGE(Obj_Type.MEASUREMENT, "flow"),
        DPMIN_RANGE(Obj_Type.MEASUREMENT, "dpmin"),
        DPMIN_UNIT_RANGE(Obj_Type.MEASUREMENT, "dpmin"),
        LAMBDA_RANGE(Obj_Type.MEASUREMENT, "lambda"),
        TERMINAL_REMARKS_RANGE(Obj_Type.MEASUREMENT, "remark"),
        SV_FLOW_RANGE(Obj_Type.SET_VALUES, "flow"),
        SV_DP_RANGE(Obj_Type.SET_VALUES, "diffpressure"),
        SV_KV_RANGE(Obj_Type.SET_VALUES, "kv"),
        SV_POS_RANGE(Obj_Type.SET_VALUES, "position");

        private final Obj_Type objType;
        private final String fieldName;

        FillCell(Obj_Type objType, String fieldName) {
            this.objType = objType;
            this.fieldName = fieldName;
        }

        public Obj_Type getObjType() {
            return objType;
        }

        public String getFieldName() {
            return fieldName;
        }
    }

    /**
     * The part of a Measurements.Unit written into a cell.
     */
    public enum UnitPart {
        VALUE("value"),
        UNIT("unit");

        private final String fieldName;

        UnitPart(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFieldName() {
            return fieldName;
        }
    }

    /**
     * The object a field is read from: the root, its measurement, its sensor or its set values.
     */
    public enum Obj_Type {
        MEASUREMENTS_ROOT(Measurements.class),
        MEASUREMENT(Measurements.Measurement.class),
        SENSOR(Measurements.Sensor.class),
        SET_VALUES(Measurements.PredefinedValues.class);

        private final Class<?> clazz;

        Obj_Type(Class<?> clazz) {
            this.clazz = clazz;
        }

        public Class<?> getClazz() {
            return clazz;
        }
    }
}
