/*
 * Lists the payment states with their integer codes and labels. find returns the state for a code,
 * or null for an unknown code such as 0.
 */
package co.zalratia.mirutalibrary.Models;

import co.zalratia.mirutalibrary.Behavior.IEnum;

/**
 * Estadao de los pagos realizados por el cliente
 */
public enum EstadoPago implements IEnum
{
    /**
     * Causado carries the label "Pendiente", not a label matching its own name.
     */
    Causado(1,"Pendiente"),
    Pagado(2,"Pagado");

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
    private EstadoPago(int intvalue,String stringValue)
    {
        _intValue=intvalue;
        _stringValue=stringValue;
    }
    public static EstadoPago find(int intvalue)
    {
        for (EstadoPago item: EstadoPago.values()) {
            if(item._intValue==intvalue)
            {
                return item;
            }
        }
        return null;
    }
}
