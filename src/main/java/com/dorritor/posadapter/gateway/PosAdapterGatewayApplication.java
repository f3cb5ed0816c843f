/*
 * Boots the gateway as a Spring Boot application with the Zuul proxy on; the beans in the config
 * package wire its routing.
 */
package com.dorritor.posadapter.gateway;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.netflix.zuul.EnableZuulProxy;

@SpringBootApplication
@EnableZuulProxy
public class PosAdapterGatewayApplication {

    public static void main(String[] args) {
        SpringApplication.run(PosAdapterGatewayApplication.class, args);
    }
}
