package unnamed;

/**
 * One racer's slot in the race mode: the car, its next checkpoint, laps, finish and progress.
 */
public class RaceSlot {

    public Car car;
    /**
     * Next checkpoint; null once the slot has finished or dropped out.
     */
    Checkpoint node;
    /**
     * Goes up each time node 0 is reached, so it is 1 once the car is past the start.
     */
    int lap;
    /**
     * Checkpoints reached so far over the whole race, the index Track.computeOffset expects.
     */
    int passed;
    int progress;
    /**
     * Final position from 1 once finished, 0 while racing.
     */
    int place;
    /**
     * Race time at the finish in milliseconds, -1 while not finished.
     */
    int time;
    /**
     * Damage cooldown: set to 1000 after a hit and counted down by each step.
     */
    int hitTimer;

    /**
     * Race progress along the whole track, 0..4096 while racing (Track.computeOffset); finished
     * slots sit above that, earlier finishers higher. Larger means further ahead.
     */
    public int getProgress() {
        return progress;
    }
}
