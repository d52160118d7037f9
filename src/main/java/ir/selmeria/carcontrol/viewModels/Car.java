/*
 * Plain holder pairing a driver name with a car name.
 */
package ir.selmeria.carcontrol.viewModels;

public class Car {
    public String driverName;
    public String carName;
}
