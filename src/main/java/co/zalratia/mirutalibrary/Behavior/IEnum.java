/*
 * Values exposing send text, display text and an integer form.
 */
package co.zalratia.mirutalibrary.Behavior;

public interface IEnum {
    public String getSendValue();
    public String getStringValue();
    public int getIntValue();
}
