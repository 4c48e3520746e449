package app.obd.bluetooth;

/**
 * Receives each complete reply of the device: the raw text and its normalized form.
 */
public interface ResponseListener {
    void handleResponse(String deviceResponseRaw, String deviceResponse);
}
