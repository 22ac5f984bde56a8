package edu.nornedor.cit.idmutil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The outcome of running an external command: its exit code and what it wrote to stderr.
 */
public class SystemExecResult
{
	private int retc;
	private String errMessage;

	SystemExecResult(int retc, String errMessage)
	{
		this.retc = retc;
		this.errMessage = errMessage;
	}

	/** The command's exit code. */
	public int getRetc()
	{
		return retc;
	}

	/** The command's stderr, trimmed ("" when it wrote none), or why it could not be run. */
	public String getErrMessage()
	{
		return errMessage;
	}

	/** Arguments are left out, as they may hold a password. */
	@Override
	public String toString()
	{
		return "retc=" + retc + ", errMessage=" + errMessage;
	}

	/**
	 * Runs the command (program and arguments, no shell) and waits for it. stdout is read and
	 * dropped. When the command cannot be run at all, the result carries retcIfNotRun and the
	 * reason.
	 */
	static SystemExecResult run(String[] cmd, int retcIfNotRun)
	{
		try
		{
			Process proc = Runtime.getRuntime().exec(cmd);
			proc.getOutputStream().close();
			final InputStream out = proc.getInputStream();
			Thread drain = new Thread()
			{
				public void run()
				{
					try
					{
						out.transferTo(OutputStream.nullOutputStream());
					}
					catch (IOException e)
					{
					}
				}
			};
			drain.start();
			ByteArrayOutputStream err = new ByteArrayOutputStream();
			proc.getErrorStream().transferTo(err);
			int rc = proc.waitFor();
			drain.join();
			return new SystemExecResult(rc, err.toString().trim());
		}
		catch (IOException e)
		{
			return new SystemExecResult(retcIfNotRun, "could not run " + cmd[0] + ": " + e.getMessage());
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			return new SystemExecResult(retcIfNotRun, "interrupted while running " + cmd[0]);
		}
	}
}
