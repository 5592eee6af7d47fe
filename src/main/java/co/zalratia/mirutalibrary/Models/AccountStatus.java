/*
 * Maps each account status to its integer code; find scans the values and returns null for a code
 * with no match, such as 3.
 */
package co.zalratia.mirutalibrary.Models;

/**
 * Estados posibles
 */
public enum AccountStatus {
    Active(1), Inactive(2);
    public int intValue;
    AccountStatus(int intValue)
    {
        this.intValue=intValue;
    }
    public static AccountStatus find(int intValue)
    {
        for (AccountStatus item: AccountStatus.values()) {
            if (item.intValue==intValue) return item;
        }
        return null;
    }
}
