/*
 * Lists vehicle types with numeric codes 0 to 5 and labels giving passenger ranges, implementing
 * IEnum. Tarifa.get sends a type's code, and Tarifa's constructor maps a code back with find.
 */
package co.zalratia.mirutalibrary.Models;

import co.zalratia.mirutalibrary.Behavior.IEnum;

public enum TipoVehiculo implements IEnum {
    //region Values
    Ninguno(0,"Ninguno"),
    Wagon(1,"Wagon (1 a 4 pasajeros)"),
    Van(2,"Van (1 a 9 pasajeros)"),
    Campero(3,"Campero (1 a 4 pasajeros)"),
    MicroBus(4,"Micro Bus (1 a 20 pasajeros)"),
    Buseta(5,"Buseta (1 a 30 pasajeros)");
    //endregion

    //region Members
    private int _intValue;
    private String _stringValue;
    //endregion

    //region Constructor
    private TipoVehiculo(int intValue, String stringValue){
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
        // The code as text, e.g. Van sends "2".
        return String.valueOf(_intValue);
    }
    //endregion

    //region public static
    public static TipoVehiculo find(int intValue) {
        // Unknown codes, such as 6 or -1, return null rather than Ninguno.
        for (TipoVehiculo value : TipoVehiculo.values()) {
            if (value._intValue == intValue)
                return value;
        }
        return null;
    }
    //endregion


}
