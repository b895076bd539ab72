// Stand-in for the Regulus runtime's ScriptingService: evaluates `name.method(arg, ...)` on a service or device.
package com.taldanix.regulus.services;

import com.taldanix.regulus.logging.Log;
import com.taldanix.util.TimeInterval;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScriptingService extends Service {

    private static final Pattern CALL = Pattern.compile("\\s*(\\w+)\\.(\\w+)\\((.*)\\)\\s*;?\\s*");
    private static final Pattern ARGUMENT = Pattern.compile("\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,\\s]+))\\s*(,|$)");

    @Override
    public void init() {
        setTag("scripting");
    }

    public TimeInterval getScriptingRateLimit() {
        return new TimeInterval("10ms");
    }

    /** The result as text, or null for a void method. */
    public String evalThrowing(String command) throws IOException {
        Matcher call = CALL.matcher(command);
        if (!call.matches()) {
            throw new IOException("Not a command of the form name.method(args): " + command);
        }
        Object target = find(call.group(1));
        List<Object> args = arguments(call.group(3));
        for (Method m : target.getClass().getMethods()) {
            Object[] params = m.getName().equals(call.group(2)) ? convert(m, args) : null;
            if (params != null) {
                try {
                    Object result = m.invoke(target, params);
                    return m.getReturnType() == void.class ? null : String.valueOf(result);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw new IOException(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
                } catch (IllegalAccessException e) {
                    throw new IOException(e.toString(), e);
                }
            }
        }
        throw new IOException("No method " + call.group(2) + " taking " + args.size() + " arguments " + args + " on " + call.group(1));
    }

    private Object find(String name) throws IOException {
        if (name.equals("log")) {
            return get(Log.class);
        }
        for (Object o : context.registered()) {
            Scriptable scriptable = o.getClass().getAnnotation(Scriptable.class);
            if (o instanceof Service && (name.equals(((Service) o).getTag()) || scriptable != null && name.equals(scriptable.value()))) {
                return o;
            }
        }
        throw new IOException("No service or device named " + name);
    }

    /** Quoted arguments become strings, true/false booleans, the rest numbers. */
    private static List<Object> arguments(String text) throws IOException {
        List<Object> args = new ArrayList<>();
        Matcher m = ARGUMENT.matcher(text);
        int at = 0;
        while (at < text.trim().length() && m.find(at) && m.start() == at) {
            if (m.group(1) != null) {
                args.add(m.group(1).replaceAll("\\\\(.)", "$1"));
            } else if (m.group(2).equals("true") || m.group(2).equals("false")) {
                args.add(Boolean.valueOf(m.group(2)));
            } else {
                try {
                    args.add(Double.valueOf(m.group(2)));
                } catch (NumberFormatException e) {
                    throw new IOException("Not a string, number or boolean: " + m.group(2));
                }
            }
            at = m.end();
        }
        if (at < text.trim().length()) {
            throw new IOException("Cannot read the arguments: " + text);
        }
        return args;
    }

    /** The arguments as the method's parameter types, or null when they do not fit. */
    private static Object[] convert(Method m, List<Object> args) {
        Class<?>[] types = m.getParameterTypes();
        boolean varargs = m.isVarArgs() && args.size() >= types.length - 1;
        if (types.length != args.size() && !varargs) {
            return null;
        }
        Object[] params = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (varargs && i == types.length - 1) {
                params[i] = args.subList(i, args.size()).toArray();
            } else if ((params[i] = convert(types[i], args.get(i))) == null) {
                return null;
            }
        }
        return params;
    }

    private static Object convert(Class<?> type, Object arg) {
        if (type.isInstance(arg)) {
            return arg;
        }
        if (arg instanceof Double) {
            double d = (Double) arg;
            if (type == int.class || type == Integer.class) {
                return (int) d;
            } else if (type == long.class || type == Long.class) {
                return (long) d;
            } else if (type == float.class || type == Float.class) {
                return (float) d;
            } else if (type == double.class) {
                return d;
            } else if (type == boolean.class || type == Boolean.class) {
                return d != 0;
            }
        }
        if (type == boolean.class && arg instanceof Boolean) {
            return arg;
        }
        String text = arg instanceof Double && (Double) arg == Math.rint((Double) arg) ? String.valueOf(((Double) arg).longValue()) : String.valueOf(arg);
        if (type == String.class) {
            return text;
        }
        try {
            return type.getConstructor(String.class).newInstance(text);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
