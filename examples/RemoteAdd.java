import jeus.com.j2com.COMManager;

/** Asks the COM service of config/J2COM-config.xml for Stub.Sample's Add(2, 3). */
public class RemoteAdd {
	public static void main(String[] args) throws Exception {
		Object sum = COMManager.invoke("local", "Stub.Sample", "Add", new Object[] { Integer.valueOf(2), Integer.valueOf(3) });
		System.out.println("Add(2, 3) = " + sum);
	}
}
