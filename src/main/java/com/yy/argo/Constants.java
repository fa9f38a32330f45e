/*
 * Fixed version and service endpoints. The test service host and both report hosts can be
 * overridden through JVM system properties, which are read once when the interface is initialized.
 */
package com.yy.argo;

public interface Constants {

    String ARGO_VERSION = "1.0.0";

    String ARGO_SERVICE_HOST_PRODUCT = "config-api.example";
    String ARGO_SERVICE_HOST_TEST = System.getProperty("argo.service.host.test", "203.0.113.21");

    String ARGO_SERVICE_PORT_PRODUCT = "443";
    String ARGO_SERVICE_PORT_TEST = "9001";

    String ARGO_REPORT_HOST_CHINA = System.getProperty("argo.report.host.china", "https://report-cn.example/c.gif");
    String ARGO_REPORT_HOST_OVERSEAS = System.getProperty("argo.report.host.overseas", "https://report-intl.example/c.gif");

}
