/*
 * Holds an immutable purchase amount with its currency code. The constructor accepts any value;
 * call validate to reject amounts that are not finite and codes that are not three uppercase
 * characters.
 */
package io.belriza;

import androidx.annotation.NonNull;

/**
 * Representation of an in-app purchase currency
 */
public class Money
{
    private final double value;
    @NonNull private final String currency;

    /**
     * Construct a monetary value from a value the money in and a currency.
     *
     * @param value the monetary value
     * @param currency the currency with a 3-char uppercase string (ISO 4217), e.g., "USD", "EUR".
     */
    public Money(final double value, @NonNull final String currency)
    {
        this.value = value;
        this.currency = currency;
    }

    /**
     *
     * @return the currency used
     */
    @NonNull
    public String getCurrency()
    {
        return currency;
    }

    /**
     *
     * @return the value in denominated in {@link #getCurrency}
     */
    public double getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return "Money{" +
                "value=" + value +
                ", currency='" + currency + '\'' +
                '}';
    }

    public void validate() throws InvalidFieldException
    {
        // NaN and both infinities fail here, while zero and negative amounts pass.
        if (!Double.isFinite(value))
        {
            throw new InvalidFieldException("value", value);
        }

        // Only the length and the case are checked, not whether the code exists: "usd" fails on
        // case, "USDT" fails on length, and "XYZ" passes. toUpperCase uses the default locale.
        if (currency.length() != 3 || !currency.equals(currency.toUpperCase()))
        {
            throw new InvalidFieldException("currency", currency, "The value needs to be an uppercase 3-letter ISO 4217 string.");
        }
    }
}
