/*
 * Turns key state into throttle and steering values for the player's car on each tick. onEvent is
 * the entry point: it skips zero-length ticks, does nothing before setWheel, and either applies
 * input while racing or eases both values toward zero. Throttle moves in steps of the car's
 * handling or a fixed 36, capped by power; steering moves 80 per tick while held, returns 200
 * otherwise, and is clamped to plus or minus 400. Save bytes switch auto-accelerate, target-speed
 * coasting and steering-scaled throttle.
 */
package unnamed;

public class PlayerDriver extends Driver {
    private CarPhysics wheel;
    private boolean autoAccel = false;
    private int targetSpeed = 0;

    public PlayerDriver(Car car, GameMode mode) {
        super(car, mode);
    }

    public void setWheel(CarPhysics wheel) {
        this.wheel = wheel;
    }

    public void setAutoAccel(boolean autoAccel) {
        this.autoAccel = autoAccel;
    }

    public boolean isAutoAccel() {
        return this.autoAccel;
    }

    private void updateThrottle(int elapsed, KeyState state) {
        // Save byte 0 enables toggling auto accelerate with action 2; with it off, onEvent forces
        // it off.
        if (state.isActionPressed(2) && GameCore.getSaveByte(0) != 0) {
            this.autoAccel = !this.autoAccel;
        } else if (state.isHeld(10) || (this.autoAccel && !state.isHeld(11))) {
            // Throttle grows only with the wheels on the ground; in the air, held accelerate
            // behaves like coasting.
            if (!this.wheel.isOnWheels()) {
                coast();
            } else {
                accelerate();
            }
        } else if (state.isHeld(11) && this.wheel.isOnWheels()) {
            brake();
        } else {
            coast();
        }

        // A boost raises throttle to at least two thirds of power, e.g. power 900 gives 600;
        // limitSpeed runs afterwards and can still cut that value.
        if (this.state.tryBoost(state.isActionPressed(0), elapsed, false)) {
            super.throttle = Math.max(super.throttle, this.car.getPower() * 2 / 3);
        }

        super.throttle = this.state.limitSpeed(super.throttle, this.car.getPower());
    }

    private void coast() {
        // With save byte 1 set, coasting eases throttle toward targetSpeed, the last value set by
        // accelerate or brake, rising by handling and falling by 36; without it, forward throttle
        // decays by 12 and reverse recovers by 36, both stopping at zero.
        if (GameCore.getSaveByte(1) != 0) {
            if (super.throttle < this.targetSpeed) {
                super.throttle = Math.min(super.throttle + this.car.getHandling(), this.targetSpeed);
            } else if (super.throttle > this.targetSpeed) {
                super.throttle = Math.max(super.throttle - 36, this.targetSpeed);
            }
        } else if (super.throttle > 0) {
            super.throttle -= 12;

            if (super.throttle < 0) {
                super.throttle = 0;
            }
        } else {
            super.throttle += 36;
            if (super.throttle > 0) {
                super.throttle = 0;
            }
        }
    }

    private void accelerate() {
        // Forward throttle grows by handling per tick, while a reversing car climbs back by a
        // fixed 36; the result is then capped at power.
        super.throttle += super.throttle >= 0 ? this.car.getHandling() : 36;

        if (super.throttle > this.car.getPower()) {
            super.throttle = this.car.getPower();
        }

        this.targetSpeed = super.throttle;
    }

    private void brake() {
        if (super.throttle > 0) {
            super.throttle -= 36;
            if (super.throttle < 0) {
                super.throttle = 0;
            }
        } else {
            // At zero or below, braking drives into reverse by handling per tick, floored at minus
            // getPowerStep.
            super.throttle -= this.car.getHandling();
            if (super.throttle < -this.car.getPowerStep()) {
                super.throttle = -this.car.getPowerStep();
            }
        }

        this.targetSpeed = super.throttle;
    }

    public void onEvent(int elapsed, KeyState state) {
        if (elapsed == 0) {
            return;
        }

        if (this.wheel == null) {
            return;
        }

        if (GameCore.getSaveByte(0) == 0) {
            this.autoAccel = false;
        }

        // Both flags are cleared every tick and set again only by the checks below.
        this.braking = false;
        this.ready = false;

        if (this.mode.isRacing()) {
            updateThrottle(elapsed, state);

            if (state.isHeld(10) || (this.autoAccel && !state.isHeld(11))) {
                // Set while accelerating with throttle under three fifths of power, e.g. under 600
                // for power 1000.
                if (super.throttle < (this.car.getPower() * 3) / 5) {
                    this.braking = true;
                }
            } else if (state.isHeld(11)) {
                this.ready = true;
            }

            steer(state);
        } else {
            // Outside racing mode input is ignored and decelerate eases throttle and steering back
            // to zero.
            decelerate();
        }

        // Applies after both branches, holding steering within plus or minus 400.
        super.steering = GameCore.clamp(super.steering, -400, 400);
    }

    private void steer(KeyState state) {
        if (state.isHeld(12)) {
            super.steering -= 80;
        } else if (state.isHeld(13)) {
            super.steering += 80;
        } else if (super.steering > 0) {
            super.steering -= 200;
            if (super.steering < 0) {
                super.steering = 0;
            }
        } else if (super.steering < 0) {
            super.steering += 200;
            if (super.steering > 0) {
                super.steering = 0;
            }
        }
    }

    private void decelerate() {
        this.ready = true;
        super.throttle -= 36;

        if (super.throttle < 0) {
            super.throttle = 0;
        }

        if (super.steering > 0) {
            super.steering -= 200;
            if (super.steering < 0) {
                super.steering = 0;
            }
        } else if (super.steering < 0) {
            super.steering += 200;
            if (super.steering > 0) {
                super.steering = 0;
            }
        }
    }

    public int getThrottle() {
        int throttle = super.throttle;
        int base = 2048;
        int steerWeight = 2048;

        // Scale the throttle down while steering, but never below a minimum
        if (GameCore.getSaveByte(3) == 1 && throttle > base * 704 >> 12) {
            // The factor runs in 12-bit fixed point from 4096 with the wheel centred down to 2048
            // at full lock; e.g. steering 200 gives 1024 + 2048 = 3072, so throttle 800 becomes
            // 600, and the result never drops below the floor of 352.
            int steering = ((400 - Math.abs(super.steering) << 12) / 400 * steerWeight >> 12) + base;
            return Math.max(throttle * steering >> 12, base * 704 >> 12);
        }

        return throttle;
    }
}
