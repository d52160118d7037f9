/*
 * One route point: address, speed, latitude and longitude, angle, IsOn flag, pictures and GPS
 * date.
 */
package ir.selmeria.carcontrol.viewModels;

public class Route {
    public int ID;
    public String Address;
    public int Speed;
    public double Lat;
    public double Long;
    public int angle;
    public boolean IsOn;
    public String Picture;
    public String Photo;
    public String GpsDate;
}
