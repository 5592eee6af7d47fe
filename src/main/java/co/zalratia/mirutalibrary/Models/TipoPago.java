/*
 * Names the two payment kinds, coded 1 and 2, for mapping between server numbers and constants
 * through IEnum.
 */
package co.zalratia.mirutalibrary.Models;

import co.zalratia.mirutalibrary.Behavior.IEnum;

public enum TipoPago implements IEnum {
    //region Values
    Ingreso(1,"Ingreso"),
    /**
     * Inside this enum, Pago means this constant, not the Pago model class.
     */
    Pago(2,"Pago")
    ;
    //endregion

    //region Members
    private int _intValue;
    private String _stringValue;
    //endregion

    //region Constructor
    private TipoPago(int intValue,String stringValue){
        _intValue = intValue;
        _stringValue = stringValue;
    }
    //endregion

    //region Implement
    @Override
    public int getIntValue(){
        return _intValue;
    }
    @Override
    public String getStringValue(){
        return _stringValue;
    }
    @Override
    public String getSendValue(){
        return String.valueOf(_intValue);
    }
    //endregion

    //region public static
    public static TipoPago find(int intValue) {
        // Codes other than 1 and 2 give null; the Pago model uses Ingreso only when the tipo key
        // is missing, not when find fails.
        for (TipoPago value : TipoPago.values()) {
            if (value._intValue == intValue)
                return value;
        }
        return null;
    }
    //endregion
}
