package app.data;

/**
 * A length with its unit, e.g. a store-search radius of 5 km.
 */
public class Distance {

    public enum DistanceUnit {
        METERS(1.0d),
        KM(1000.0d);

        private final double meters;

        DistanceUnit(double meters) {
            this.meters = meters;
        }
    }

    private final DistanceUnit unit;
    private final double value;

    public Distance(DistanceUnit unit, double value) {
        this.unit = unit;
        this.value = value;
    }

    /** This length in {@code target} units: 5 KM in METERS is 5000. */
    public double convertTo(DistanceUnit target) {
        return value * unit.meters / target.meters;
    }
}
