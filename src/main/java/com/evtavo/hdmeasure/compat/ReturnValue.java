/*
 * Immutable result holder that pairs an ok flag with a value; the constructor rejects a failed
 * result that carries a non-null value. Equality and hashing cover both fields and require the
 * exact same runtime class.
 */
package com.evtavo.hdmeasure.compat;

public class ReturnValue<T> {
    
    protected final boolean ok;
    protected final T value;
    
    protected ReturnValue(boolean ok, T value) {
        this.ok = ok;
        this.value = value;
        if (!ok && (value != null)) {
            throw new IllegalArgumentException("Value not allowed for failure");
        }
    }
     
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ReturnValue<?> other = (ReturnValue<?>)obj;
        
        if (ok != other.ok) {
            return false;
        }

        return (value != null ? value.equals(other.value) : other.value == null);
    }
    
    public T getValue() {
        return value;
    }
    
    /**
     * Returns the fallback only when the result is not ok; an ok result holding null still returns
     * null.
     */
    public T getValueOrOnFailure(T value) {
        return isOk() ? getValue() : value;
    }
    
    @Override
    public int hashCode() {
        // Example: an ok result with a null value hashes to 31, and a failure hashes to 0.
        int ret = 31 * (ok ? 1 : 0);
        ret += (value != null ? value.hashCode() : 0);
        return ret;
    }
    
    public boolean isOk() {
        return ok;
    }
      
    @Override
    public String toString() {
        return "{isOk=" + ok + ", value=" + value + "}";
    }
    
}
