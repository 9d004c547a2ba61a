/*
 * Window style bit flags, combined with bitwise OR to form the dwStyle argument of
 * CreateWindowExW.
 */
package jeus.com.j2com.win32;

/**
 * Selected WS_* window-style values.
 */
 public interface WS_Constants {

	int WS_OVERLAPPED       = 0x00000000;

	/**
	 * As a Java int this value is negative (Integer.MIN_VALUE), so treat styles as bit masks, not
	 * as ordered numbers.
	 */
	int WS_POPUP            = 0x80000000;
	int WS_CHILD            = 0x40000000;
	int WS_MINIMIZE         = 0x20000000;
	int WS_VISIBLE          = 0x10000000;
	int WS_DISABLED         = 0x08000000;
	int WS_CLIPSIBLINGS     = 0x04000000;
	int WS_CLIPCHILDREN     = 0x02000000;
	int WS_MAXIMIZE         = 0x01000000;
	int WS_CAPTION          = 0x00C00000;     // WS_BORDER | WS_DLGFRAME  
	int WS_BORDER           = 0x00800000;
	int WS_DLGFRAME         = 0x00400000;
	int WS_VSCROLL          = 0x00200000;
	int WS_HSCROLL          = 0x00100000;
	int WS_SYSMENU          = 0x00080000;
	int WS_THICKFRAME       = 0x00040000;
	int WS_GROUP            = 0x00020000;
	int WS_TABSTOP          = 0x00010000;

	/**
	 * These share their bits with WS_GROUP and WS_TABSTOP, so a style value alone cannot tell
	 * these pairs apart.
	 */
	int WS_MINIMIZEBOX      = 0x00020000;
	int WS_MAXIMIZEBOX      = 0x00010000;

	/**
	 * Works out to 0x00CF0000: 0x00C00000 | 0x00080000 | 0x00040000 | 0x00020000 | 0x00010000,
	 * with WS_OVERLAPPED adding no bits.
	 */
	int WS_OVERLAPPEDWINDOW = WS_OVERLAPPED | WS_CAPTION | WS_SYSMENU | WS_THICKFRAME | WS_MINIMIZEBOX | WS_MAXIMIZEBOX;

}
