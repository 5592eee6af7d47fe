package co.zalratia.mirutalibrary.Models;

/**
 * Tipos de cuentas que pueden acceder a la aplicación
 */
public enum AccountType {
    Admin(1), Driver(2), Client(3);
    public int intValue;
    AccountType(int intValue)
    {
        this.intValue=intValue;
    }
    /**
     * Maps a numeric code back to its type; returns null for unknown codes.
     */
    public static AccountType find(int intValue)
    {
        for (AccountType item: AccountType.values()) {
            if (item.intValue==intValue) return item;
        }
        return null;
    }
}
