/*
 * Finish callback passing a ServerResponse plus a typed data value.
 */
package co.zalratia.mirutalibrary.Behavior;

import co.zalratia.mirutalibrary.Models.ServerResponse;

public interface IDataCallback<T> {
    public void onFinish(ServerResponse response, T data);
}
