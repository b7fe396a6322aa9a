package com.dorlatro.jmx;

import com.dorlatro.jmx.annotation.DescriptorDescription;
import com.dorlatro.jmx.annotation.DescriptorImpact;

import java.lang.reflect.Method;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.StandardMBean;

/**
 * A StandardMBean (or MXBean) whose MBean info takes its descriptions and operation impacts
 * from the {@link DescriptorDescription} and {@link DescriptorImpact} annotations of the management interface.
 * <P>
 * The other descriptor annotations (e.g. DescriptorDisplayName) reach the descriptors through their
 * {@link javax.management.DescriptorKey}.
 *
 */
public class AnnotatedStandardMXBean extends StandardMBean {

	public <T> AnnotatedStandardMXBean(T implementation, Class<T> mbeanInterface, boolean isMXBean) {
		super(implementation, mbeanInterface, isMXBean);
	}

	// Find the interface method with the given name and number of parameters
	private Method getMethod(String name, int paramCnt) {
		for (Method m : getMBeanInterface().getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == paramCnt) return m;
		}
		return null;
	}

	private static String getDescription(Method m) {
		if (m == null) return null;
		DescriptorDescription dd = m.getAnnotation(DescriptorDescription.class);
		return dd == null ? null : dd.value();
	}

	@Override
	protected String getDescription(MBeanInfo info) {
		DescriptorDescription dd = getMBeanInterface().getAnnotation(DescriptorDescription.class);
		return dd == null ? super.getDescription(info) : dd.value();
	}

	@Override
	protected String getDescription(MBeanAttributeInfo info) {
		String d = getDescription(getMethod((info.isIs() ? "is" : "get") + info.getName(), 0));
		if (d == null) d = getDescription(getMethod("set" + info.getName(), 1));
		return d == null ? super.getDescription(info) : d;
	}

	@Override
	protected String getDescription(MBeanOperationInfo info) {
		String d = getDescription(getMethod(info.getName(), info.getSignature().length));
		return d == null ? super.getDescription(info) : d;
	}

	@Override
	protected int getImpact(MBeanOperationInfo info) {
		Method m = getMethod(info.getName(), info.getSignature().length);
		DescriptorImpact di = m == null ? null : m.getAnnotation(DescriptorImpact.class);
		if (di == null) return super.getImpact(info);
		switch (di.value()) {
		case "ACTION":
			return MBeanOperationInfo.ACTION;
		case "INFO":
			return MBeanOperationInfo.INFO;
		case "ACTION_INFO":
			return MBeanOperationInfo.ACTION_INFO;
		default:
			return MBeanOperationInfo.UNKNOWN;
		}
	}

}
