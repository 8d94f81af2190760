/*
 * Starts the Spring Boot application, whose component scan covers this package and those below it,
 * where the dx services live.
 */
package io.moderne.dx;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class DxApplication {
    public static void main(String[] args) {
        SpringApplication.run(DxApplication.class, args);
    }
}
