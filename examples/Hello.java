/*
 * Opens one top-level window that draws a fixed line of text and runs its message loop until the
 * window is destroyed. main registers a window class whose procedure is a Hello instance, then
 * creates and shows the window and pumps messages, so messages for the window reach call. call
 * paints on WM_PAINT and posts the quit message on WM_DESTROY. It hands every other message to
 * DefWindowProcW, whose default handling of a close request destroys the window and so leads to
 * WM_DESTROY.
 */
import java.io.IOException;

import jeus.com.j2com.COMException;
import jeus.com.j2com.win32.MSG;
import jeus.com.j2com.win32.PAINTSTRUCT;
import jeus.com.j2com.win32.RECT;
import jeus.com.j2com.win32.User32;
import jeus.com.j2com.win32.W32Process;
import jeus.com.j2com.win32.WM_Constants;
import jeus.com.j2com.win32.WNDCLASS;
import jeus.com.j2com.win32.WNDPROC;
import jeus.com.j2com.win32.WS_Constants;

/** A Win32 "hello": a window that paints one line of text until it is closed. */
public class Hello extends WNDPROC implements WM_Constants, WS_Constants {
	public int call(int hWnd, int msg, int wParam, int lParam) throws IOException {
		try {
			switch (msg) {
			case WM_PAINT:
				PAINTSTRUCT ps = new PAINTSTRUCT();
				int hdc = User32.BeginPaint(hWnd, ps);
				RECT rect = new RECT();
				User32.GetClientRect(hWnd, rect);
				// A count of -1 lets DrawTextW take the whole string, and format 0 draws it at the
				// top left of the client rectangle; BeginPaint and EndPaint pair on the same
				// PAINTSTRUCT.
				User32.DrawTextW(hdc, "Hello, Windows!", -1, rect, 0);
				User32.EndPaint(hWnd, ps);
				return 0;
			case WM_DESTROY:
				User32.PostQuitMessage(0);
				return 0;
			default:
				return User32.DefWindowProcW(hWnd, msg, wParam, lParam);
			}
		} catch (COMException e) {
			// call may only throw IOException, so native failures are rewrapped with their
			// message.
			throw new IOException(e.getMessage());
		}
	}

	public static void main(String[] args) throws Exception {
		WNDCLASS wc = new WNDCLASS();
		wc.lpfnWndProc = new Hello();
		wc.hInstance = W32Process.GetModuleHandleW(null);
		wc.hIcon = User32.LoadIconW(0, 32512); // IDI_APPLICATION
		wc.hCursor = User32.LoadCursorW(0, 32512); // IDC_ARROW
		wc.lpszClassName = "HelloWin";
		User32.RegisterClassW(wc);
		int hWnd = User32.CreateWindowExW(0, "HelloWin", "Hello", WS_OVERLAPPEDWINDOW, 0x80000000, 0x80000000,
				0x80000000, 0x80000000, 0, 0, wc.hInstance, 0); // CW_USEDEFAULT
		User32.ShowWindow(hWnd, 1); // SW_SHOWNORMAL
		User32.UpdateWindow(hWnd);
		MSG msg = new MSG();
		// GetMessageW answers false once WM_QUIT arrives, so the loop ends after PostQuitMessage
		// in WM_DESTROY, and msg.wParam then holds its 0.
		while (User32.GetMessageW(msg, 0, 0, 0)) {
			User32.TranslateMessage(msg);
			User32.DispatchMessageW(msg);
		}
		System.out.println("exit code " + msg.wParam);
	}
}
