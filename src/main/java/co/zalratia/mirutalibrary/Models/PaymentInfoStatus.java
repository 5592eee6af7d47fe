/*
 * Lists the payment-information states with a numeric code and a label each, implementing IEnum so
 * a code can be sent to the server and mapped back.
 */
package co.zalratia.mirutalibrary.Models;

import co.zalratia.mirutalibrary.Behavior.IEnum;

public enum PaymentInfoStatus implements IEnum{
    //region Values
    None(0,"Sin información de pago"),
    Active(1,"Activa"),
    /**
     * The codes skip 2, so find(2) returns null like any other unknown code.
     */
    Expired(3,"Expirada"),
    ToExpire(4,"Cerca de expirar")
    ;
    //endregion

    //region Members
    private int _intValue;
    private String _stringValue;
    //endregion

    //region Constructor
    private PaymentInfoStatus(int intValue,String stringValue){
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
    public static PaymentInfoStatus find(int intValue) {
        // Linear scan over the constants: the first with a matching code wins, and no match gives
        // null.
        for (PaymentInfoStatus value : PaymentInfoStatus.values()) {
            if (value._intValue == intValue)
                return value;
        }
        return null;
    }
    //endregion
}
