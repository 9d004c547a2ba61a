/*
 * Distinct bit values 1, 2, 4 and 8 naming the kind of dispatch invocation, so they can be ORed
 * together.
 */
package jeus.com.j2com.constant;

public interface DispatchConstants
{
    int DISPATCH_METHOD = 1;
    int DISPATCH_PROPERTYGET = 2;
    int DISPATCH_PROPERTYPUT = 4;
    int DISPATCH_PROPERTYPUTREF = 8;
}
