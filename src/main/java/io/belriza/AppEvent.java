/*
 * An event the app publishes: a name, dimensions and at most one numeric value with its unit.
 * A null dimension value is not stored, so the dimension is left out of the event. The SDK may
 * also attach a monetary amount (ad revenue, purchase price).
 */
package io.belriza;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class AppEvent {
    @NonNull private final String name;
    private final Map<String, String> dimensions = new LinkedHashMap<>();
    @Nullable private Double value;
    @Nullable private Unit unit;
    @Nullable private Money money;

    public AppEvent(@NonNull String name) {
        this.name = name;
    }

    public void addDimension(@NonNull Dimension dimension, @Nullable String value) {
        addDimension(dimension.getKey(), value);
    }

    void addDimension(@NonNull String key, @Nullable String value) {
        if (value == null) {
            dimensions.remove(key);
        } else {
            dimensions.put(key, value);
        }
    }

    public void setValue(double value, @NonNull Unit unit) {
        this.value = value;
        this.unit = unit;
    }

    void setMoney(@Nullable Money money) {
        this.money = money;
    }

    @NonNull
    String getName() {
        return name;
    }

    @NonNull
    Map<String, String> getDimensions() {
        return Collections.unmodifiableMap(dimensions);
    }

    @Nullable
    Double getValue() {
        return value;
    }

    @Nullable
    Unit getUnit() {
        return unit;
    }

    @Nullable
    Money getMoney() {
        return money;
    }
}
