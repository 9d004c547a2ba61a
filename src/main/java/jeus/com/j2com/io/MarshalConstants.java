package jeus.com.j2com.io;

/**
 * Constants shared by the marshalling classes.
 */
public interface MarshalConstants {
}
