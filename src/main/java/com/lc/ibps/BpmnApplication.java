/*
 * Starts the Spring Boot process service, scanning components under com.lc.ibps and
 * com.jd.platform.async so beans from both packages are registered.
 */
package com.lc.ibps;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 流程服务启动类。
 */
@SpringBootApplication(scanBasePackages = { "com.lc.ibps", "com.jd.platform.async" })
public class BpmnApplication {

	public static void main(String[] args) {
		SpringApplication.run(BpmnApplication.class, args);
	}
}
