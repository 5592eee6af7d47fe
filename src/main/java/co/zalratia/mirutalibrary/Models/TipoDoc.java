/*
 * Enumerates identity-document types with codes 1 to 4 and short labels, implementing IEnum so a
 * code can be sent as text and turned back into a constant by find.
 */
package co.zalratia.mirutalibrary.Models;

import co.zalratia.mirutalibrary.Behavior.IEnum;

public enum TipoDoc implements IEnum {
    //region Values
    CC(1,"C.C."),
    TI(2,"T.I."),
    CE(3,"C.E."),
    PASS(4,"PASS")
    ;
    //endregion

    //region Members
    private int _intValue;
    private String _stringValue;
    //endregion

    //region Constructor
    private TipoDoc(int intValue, String stringValue){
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
        // Sends the code as decimal text, e.g. PASS becomes "4".
        return String.valueOf(_intValue);
    }
    //endregion

    //region public static
    public static TipoDoc find(int intValue) {
        // Returns the constant whose code matches, or null when none does, such as for 0.
        for (TipoDoc value : TipoDoc.values()) {
            if (value._intValue == intValue)
                return value;
        }
        return null;
    }
    //endregion
}
