/*
 * Groups a car with its route points and two flags.
 */
package ir.selmeria.carcontrol.viewModels;

import java.util.List;

public class RouteData {
    public Car car;
    public boolean isLive;
    public boolean simulator;
    public List<Route> routes;
}
