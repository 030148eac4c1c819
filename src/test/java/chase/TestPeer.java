package chase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import robocode._RobotBase;
import robocode.robotinterfaces.peer.IAdvancedRobotPeer;

/**
 * Test helper in place of the peer Robocode hands a robot, so a test can call the robot's own
 * code: getters answer from values (zero when unset), the last arguments of each call are kept,
 * and execute() ends run() by throwing End once ticks are used up.
 */
public class TestPeer implements InvocationHandler {
	public static class End extends RuntimeException {
	}

	public final Map<String, Object>	values	= new HashMap<String, Object>();
	public final Map<String, Object[]>	calls	= new HashMap<String, Object[]>();
	public final ByteArrayOutputStream	out		= new ByteArrayOutputStream();
	public int							ticks;

	public static TestPeer attach(_RobotBase robot) {
		TestPeer peer = new TestPeer();
		peer.values.put("getBattleFieldWidth", 800.0);
		peer.values.put("getBattleFieldHeight", 600.0);
		robot.setPeer((IAdvancedRobotPeer) Proxy.newProxyInstance(TestPeer.class.getClassLoader(), new Class<?>[] { IAdvancedRobotPeer.class }, peer));
		robot.setOut(new PrintStream(peer.out, true));
		return peer;
	}

	public void at(long time, double x, double y) {
		values.put("getTime", time);
		values.put("getX", x);
		values.put("getY", y);
	}

	public Object last(String call) {
		Object[] args = calls.get(call);
		return args == null ? null : args[0];
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		calls.put(method.getName(), args == null ? new Object[0] : args);
		if (method.getName().equals("execute") && ticks-- <= 0) {
			throw new End();
		}
		Class<?> type = method.getReturnType();
		Object value = values.get(method.getName());
		return value != null || !type.isPrimitive() || type == void.class ? value : Array.get(Array.newInstance(type, 1), 0);
	}
}
