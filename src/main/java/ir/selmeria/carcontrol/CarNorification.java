/*
 * Plain holder for ID, Message, GpsID and AlarmKey, with no behavior.
 */
package ir.selmeria.carcontrol;

public class CarNorification {
    int ID;
    String Message;
    int GpsID;
    String AlarmKey;
}
