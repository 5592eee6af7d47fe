/*
 * Callback that receives the ServerResponse when an operation finishes.
 */
package co.zalratia.mirutalibrary.Behavior;

import co.zalratia.mirutalibrary.Models.ServerResponse;

public interface ICallback {
    public void onFinish(ServerResponse response);
}
