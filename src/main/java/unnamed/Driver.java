/*
 * Base controller for a Car, holding throttle, steering, braking and ready inputs plus a
 * TurboState. Car reads these inputs while rendering, lowers the throttle on contacts and zeroes
 * the inputs when it resets a flipped car.
 */
package unnamed;

public abstract class Driver {

    public int throttle = 0;
    public int steering = 0;
    public boolean braking = false;
    public boolean ready = false;
    public TurboState state = new TurboState();
    public Car car;
    public GameMode mode;

    public Driver(Car car, GameMode mode) {
        this.car = car;
        this.mode = mode;
    }

    public TurboState getState() {
        return this.state;
    }

    public boolean isReady() {
        return this.ready;
    }

    public boolean isBraking() {
        return this.braking;
    }

    /**
     * Does nothing by default; resetPosition calls it with the saved auto accelerate setting, for
     * subclasses to react.
     */
    public void setAutoAccel(boolean autoAccel) {
    }

    public boolean isAutoAccel() {
        return false;
    }

    public int getSteering() {
        return this.steering;
    }

    public void setSteering(int steering) {
        this.steering = steering;
    }

    public int getThrottle() {
        return this.throttle;
    }

    public void setThrottle(int throttle) {
        this.throttle = throttle;
    }

    /**
     * Zeroes the inputs, clears the turbo charges and stops any boost; Car.resetPosition calls
     * this when placing a car.
     */
    public void reset() {
        this.setThrottle(0);
        this.setSteering(0);
        this.state.resetCharges();
        this.state.stopBoost();
    }

    /**
     * The default implementation ignores every event.
     */
    public void onEvent(int trackX, KeyState trackZ) {
    }
}
