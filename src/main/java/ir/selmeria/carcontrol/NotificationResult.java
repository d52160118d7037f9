/*
 * Gson target for a notification reply: status flag, message and car notifications.
 */
package ir.selmeria.carcontrol;

public class NotificationResult{
    boolean Status;
    String Message;
    CarNorification Data[];
}
