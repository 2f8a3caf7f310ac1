/*
 * Extends ReturnValue with the Throwable behind a failure. The constructor enforces that ok
 * results have no failure and failed ones always have one, and the two factories build each case.
 * Equality and hashing add the failure to the parent's checks.
 */
package com.evtavo.hdmeasure.compat;

public class ValueOrFailure<T> extends ReturnValue<T> {
    
    private final Throwable failure;
    
    protected ValueOrFailure(boolean ok, T value, Throwable failure) {
        super(ok, value);
        if (ok && (failure != null)) {
            throw new IllegalArgumentException("Exception given in ok case");
        }
        if (!ok && (failure == null)) {
            throw new IllegalArgumentException("Exception missing in fail case");
        }
        this.failure = failure;
    }
    
    public static <T> ValueOrFailure<T> createFail(Throwable failure) {
        return new ValueOrFailure<T>(false, null, failure);
    }
    
    public static <T> ValueOrFailure<T> createOk(T value) {
        return new ValueOrFailure<T>(true, value, null);
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        if (!super.equals(obj)) {
            return false;
        }
        
        ValueOrFailure<?> other = (ValueOrFailure<?>)obj;
        // Throwable does not override equals, so two failures are equal only when they hold the
        // same exception object.
        return (failure != null ? failure.equals(other.failure) : other.failure == null);
    }
    
    
    public Throwable getFailure() {
        return failure;
    }
    
    @Override
    public int hashCode() {

        // The parent hash is multiplied again; for example, an ok null-valued result gives 31 * 31
        // = 961.
        int ret = 31 * super.hashCode();
        ret += (failure != null ? failure.hashCode() : 0);
        return ret;
    }
    
    @Override
    public String toString() {
        return "{isOk=" + ok + ", value=" + value + ", failure=" + failure + "}";
    }

}
