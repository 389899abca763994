package app.crashreport;

import com.priderio.app.MainActivity;

import kotlin.jvm.functions.Function0;

import lang.UnitValue;

public final class GameSync implements Function0 {
    public final GameFileManager gameFiles;
    public final MainActivity activity;

    public GameSync(GameFileManager gameFileManager, MainActivity mainActivity) {
        this.gameFiles = gameFileManager;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke() {
        GameFileManager gameFileManager = this.gameFiles;
        MainActivity mainActivity = this.activity;
        // Runs off the UI thread, and networkOnly is set to the negation of the update result.
        // Action 4 is posted whatever the outcome, so the page reloads even after a failed sync.
        mainActivity.networkOnly = !gameFileManager.update(new ProgressCallback(mainActivity, 1));
        mainActivity.mainHandler.post(new ActivityTask(mainActivity, 4));
        return UnitValue.INSTANCE;
    }
}
