// Stand-in for the Regulus runtime's ServiceState: a service's state and the stage it belongs to.
package com.taldanix.regulus.services;

public enum ServiceState {
    Initialized(Stage.Starting),
    Unchanged(Stage.Starting),
    Running(Stage.Running),
    Happy(Stage.Running),
    Unhappy(Stage.Running),
    Dead(Stage.Terminal),
    ExitedHappy(Stage.Terminal),
    ExitedUnhappy(Stage.Terminal);

    public enum Stage {
        Starting, Running, Terminal
    }

    public final Stage stage;

    ServiceState(Stage stage) {
        this.stage = stage;
    }
}
