/*
 * Message identifiers to compare against the Msg argument of WNDPROC.call. The values are not
 * contiguous, so gaps such as 0x04 and 0x09 have no name here.
 */
package jeus.com.j2com.win32;

/**
 * Selected WM_* message-identification values.
 */
public interface WM_Constants {

	int WM_NULL =               0x00;
	int WM_CREATE =             0x01;
	int WM_DESTROY =            0x02;
	int WM_MOVE =               0x03;
	int WM_SIZE =               0x05;
	int WM_ACTIVATE =           0x06;
	int WM_SETFOCUS =           0x07;
	int WM_KILLFOCUS =          0x08;
	int WM_ENABLE =             0x0A;
	int WM_SETREDRAW =          0x0B;
	int WM_SETTEXT =            0x0C;
	int WM_GETTEXT =            0x0D;
	int WM_GETTEXTLENGTH =      0x0E;
	int WM_PAINT =              0x0F;
	int WM_CLOSE =              0x10;
	int WM_QUERYENDSESSION =    0x11;
	/**
	 * GetMessageW returns false once it retrieves this message, which PostQuitMessage posts.
	 */
	int WM_QUIT =               0x12;
	int WM_QUERYOPEN =          0x13;
	int WM_ERASEBKGND =         0x14;
	int WM_SYSCOLORCHANGE =     0x15;
	int WM_ENDSESSION =         0x16;
	int WM_SHOWWINDOW =         0x18;
	int WM_WININICHANGE =       0x1A;
}
