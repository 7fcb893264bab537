/*
 * A billboard pickup of 40 by 20 units at scale 50, whose hit succeeds only when the car accepts
 * it through collectNitroCan.
 */
package unnamed;

public class NitroCan extends BillboardPickup {

  public void setupShape() {
    sizeX = 40;
    sizeY = 20;
    scale = 50;
    restPoints = new int[]{40, 20, -1024, 0, 44, 39, 63, 32};
    dropPoints = new int[]{40, 20, -1024, 40, 44, 79, 63, 32};
  }

  public boolean matches(Car car) {
    return car.collectNitroCan(this);
  }
}
