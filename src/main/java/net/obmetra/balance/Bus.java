package net.obmetra.balance;

import org.androidannotations.annotations.EBean;

/**
 * The application's single event bus, injected with @Bean.
 */
@EBean(scope = EBean.Scope.Singleton)
public class Bus extends com.squareup.otto.Bus {
}
