/*
 * Forwards the result of each completed script file to a FileResultHandler and ignores step
 * events. setRun must be called before onFileCompleted fires, because that method reads the run's
 * silent flag and values.
 */
package SyriVex;

class ScriptResultListener extends ScriptListenerBase implements ScriptEventListener
{
	private ScriptRun run;

	public ScriptResultListener(FileResultHandler resultHandler)
	{
		super(resultHandler);
	}

	public void setRun(ScriptRun run)
	{
		this.run = run;
	}

	@Override
	protected boolean isRunActive()
	{
		// With no run set, the run counts as inactive.
		return run != null && !run.isFinished();
	}

	@Override
	public void onStepStarted(String suiteName, String fileName, boolean isSetup, String stepName, int sourceLine)
	{
	}

	@Override
	public void onStepProgress(String suiteName, int progress, int status, String detail, String fileName, boolean isSetup)
	{
	}

	@Override
	public void onFileCompleted(String suiteName, String fileName, String stage, String runName, int status,
					String reportUrl, String elapsed, String filePath, long totalSeconds, boolean hideSkipped)
	{
		if (resultHandler != null && !run.silent) {
			// The normalized path is looked up by the index of the run's last file; with 3 files
			// the key is "NormalizedFileName[2]".
			String key = "NormalizedFileName[" + (run.getFiles().size() - 1) + "]";
			String normalizedPath = run.getValue(key);
			// Status 1 is reported as success and any other status as failure.
			resultHandler.onFileResult(fileName, status == 1, totalSeconds, filePath, normalizedPath);
		}
	}

	@Override
	public void onStepFinished(String suiteName, String fileName, String stepName, boolean isSetup,
					int status, int sourceLine)
	{
	}
}
