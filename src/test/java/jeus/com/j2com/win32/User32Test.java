/*
 * Tests for a Java binding of Win32 window, process and module calls. The main test registers a
 * window class whose callback records every message it gets, then creates and shows a window and
 * pumps messages until the quit message ends the loop. The callback's shared list and rectangle
 * are filled during dispatch and checked only after the loop. The other tests check handle values
 * and that failed calls throw COMException.
 */
package jeus.com.j2com.win32;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jeus.com.j2com.COMException;
import jeus.com.j2com.FuncPtr;

import org.junit.Test;

public class User32Test implements WM_Constants, WS_Constants {
	@Test
	public void windowRunsItsWholeLife() throws Exception {
		// Holds message codes in the order the callback receives them, so the final assertion
		// checks sequence as well as membership.
		final List seen = new ArrayList();
		final RECT client = new RECT();
		WNDCLASS wc = new WNDCLASS();
		wc.hInstance = W32Process.GetModuleHandleW(null);
		wc.hCursor = User32.LoadCursorW(0, 32512);
		wc.lpszClassName = "LifeWindow";
		wc.lpfnWndProc = new WNDPROC() {
			// The callback may only throw IOException, so a COMException from a User32 call is
			// rethrown as one with the same message.
			public int call(int hWnd, int msg, int wParam, int lParam) throws IOException {
				seen.add(new Integer(msg));
				try {
					if (msg == WM_PAINT) {
						PAINTSTRUCT ps = new PAINTSTRUCT();
						User32.BeginPaint(hWnd, ps);
						User32.GetClientRect(hWnd, client);
						User32.DrawTextW(ps.hdc, "painted", -1, client, 0);
						User32.EndPaint(hWnd, ps);
						return 0;
					}
					if (msg == WM_DESTROY) {
						// This makes GetMessageW return false, which ends the loop below with msg
						// holding WM_QUIT.
						User32.PostQuitMessage(0);
						return 0;
					}
					// Unhandled messages, WM_CLOSE among them, go to the default procedure, which
					// destroys the window on close and so leads to WM_DESTROY.
					return User32.DefWindowProcW(hWnd, msg, wParam, lParam);
				} catch (COMException e) {
					throw new IOException(e.getMessage());
				}
			}
		};
		assertTrue(User32.RegisterClassW(wc) != 0);
		// Registering the same class name a second time gives 0 rather than an exception.
		assertEquals(0, User32.RegisterClassW(wc));
		int hWnd = User32.CreateWindowExW(0, "LifeWindow", "Life", WS_OVERLAPPEDWINDOW, 0, 0, 300, 200, 0, 0, wc.hInstance, 0);
		assertFalse(User32.ShowWindow(hWnd, 1));
		User32.UpdateWindow(hWnd);
		MSG msg = new MSG();
		while (User32.GetMessageW(msg, 0, 0, 0)) {
			User32.TranslateMessage(msg);
			User32.DispatchMessageW(msg);
		}
		assertEquals(WM_QUIT, msg.message);
		assertEquals(Arrays.asList(new Integer[] { new Integer(WM_CREATE), new Integer(WM_PAINT), new Integer(WM_CLOSE),
				new Integer(WM_DESTROY) }), seen);
		assertEquals(300, client.right);
		assertEquals(200, client.bottom);
	}

	@Test
	public void messageBoxAnswers() throws Exception {
		User32.MessageBoxW("text", "caption");
	}

	@Test
	public void processAndModuleHandles() throws Exception {
		assertEquals(-1, W32Process.GetCurrentProcess());
		assertTrue(W32Process.GetModuleHandleW(null) != 0);
		assertTrue(W32Process.GetModuleHandleW("user32.dll") != W32Process.GetModuleHandleW("KERNEL32.DLL"));
	}

	@Test
	public void failuresThrowCOMException() throws Exception {
		try {
			User32.CreateWindowExW(0, "NoSuchClass", "x", 0, 0, 0, 10, 10, 0, 0, 0, 0);
			fail("unregistered class");
		} catch (COMException e) {
		}
		try {
			W32Process.GetModuleHandleW("NOSUCH.DLL");
			fail("unknown module");
		} catch (COMException e) {
		}
		try {
			new FuncPtr("USER32.DLL", "NoSuchFunction");
			fail("unknown function");
		} catch (COMException e) {
		}
	}
}
