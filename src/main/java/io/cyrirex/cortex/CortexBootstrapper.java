package io.cyrirex.cortex;

import io.activej.inject.Injector;
import io.activej.inject.module.ModuleBuilder;
import io.cyrirex.cortex.alerts.AlertService;
import io.cyrirex.cortex.alerts.EconomicAnalyticsService;

import java.io.File;

import org.bukkit.plugin.Plugin;

/**
 * Builds the dependency graph of the plugin.
 */
public class CortexBootstrapper {

    private final Injector injector;

    public CortexBootstrapper(CortexCore plugin) {
        // punishment.yml is read from plugins/Cortex/ by the punishment GUI and auto-mod
        if (!new File(plugin.getDataFolder(), "punishment.yml").exists()) {
            plugin.saveResource("punishment.yml", false);
        }

        this.injector = Injector.of(new CortexModule(),
                ModuleBuilder.create()
                        .bind(Plugin.class).toInstance(plugin)
                        .bind(CortexCore.class).toInstance(plugin)
                        .build());

        // Alerts and economic analytics refer to each other through setters
        AlertService alertService = injector.getInstance(AlertService.class);
        EconomicAnalyticsService economicAnalyticsService = injector.getInstance(EconomicAnalyticsService.class);
        alertService.setEconomicAnalytics(economicAnalyticsService);
        economicAnalyticsService.setAlertService(alertService);
    }

    public Injector getInjector() {
        return injector;
    }
}
