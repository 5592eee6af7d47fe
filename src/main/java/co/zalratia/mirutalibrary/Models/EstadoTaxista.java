/*
 * Lists the driver states with codes 0 to 3 and their labels. getSendValue gives the code as text,
 * and find scans the values and returns null for any code outside 0 to 3.
 */
package co.zalratia.mirutalibrary.Models;

import co.zalratia.mirutalibrary.Behavior.IEnum;

/**
 * Posibles esatdos del taxi
 */
public enum EstadoTaxista implements IEnum
{
    Desconectado(0,"Desconectado"),
    Disponible(1,"Disponible"),
    NoDisponible (2,"No Disponible"),
    EnCarrera (3,"En Carrera");

    private int _intValue;
    public int getIntValue()
    {
        return _intValue;
    }
    private String _stringValue;
    public String getStringValue()
    {
        return _stringValue;
    }
    public String getSendValue()
    {
        return String.valueOf(_intValue);
    }
    private EstadoTaxista(int intvalue,String stringValue)
    {
        _intValue=intvalue;
        _stringValue=stringValue;
    }
    /**
     * Desconectado has code 0, so find(0) returns a state rather than null.
     */
    public static EstadoTaxista find(int intvalue)
    {
        for (EstadoTaxista item: EstadoTaxista.values()) {
            if(item._intValue==intvalue)
            {
                return item;
            }
        }
        return null;
    }
}
