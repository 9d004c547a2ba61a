/*
 * Interface ID constants for IUnknown, IDispatch and IEnumVariant, each parsed once from its
 * braced string form.
 */
package jeus.com.j2com.constant;

import jeus.com.j2com.GUID;

public interface WellKnownGUIDs
{
    GUID IID_IUnknown = new GUID("{00000000-0000-0000-C000-000000000046}");
    GUID IID_IDispatch = new GUID("{00020400-0000-0000-C000-000000000046}");
    GUID IID_IEnumVariant = new GUID("{00020404-0000-0000-C000-000000000046}");
}
