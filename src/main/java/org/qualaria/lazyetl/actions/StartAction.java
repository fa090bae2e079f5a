/*
 * Serves a query page: it loads a catalogue of named queries from queries.json, runs the submitted
 * query text against the database, and exposes plans, output, cache-file listings and chart images
 * through getters. runquery first matches the text to a catalogue entry to choose between a fresh
 * plan from the database and the stored plans. It then fetches the data and, for chart results,
 * draws one stacked PNG into a shared image directory. getImages and getPngImages list that
 * directory for display, and cleanup empties it. The catalogue is a static field, so prepare must
 * run before any method that reads it.
 */
package org.qualaria.lazyetl.actions;

import com.opensymphony.xwork2.Preparable;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.struts2.ServletActionContext;
import org.apache.struts2.interceptor.ServletRequestAware;
import org.qualaria.lazyetl.database.Database;
import org.qualaria.lazyetl.database.QueryResult;
import org.qualaria.lazyetl.database.Row;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.time.Millisecond;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;
import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;

public class StartAction implements Preparable, ServletRequestAware {

	private static final int IMAGE_WIDTH = 1024;
	private static final int IMAGE_HEIGHT = 768;

	private static final String TMP_DIR = "/tmpimages";

	/**
	 * Sorts paths in descending order; with zero-padded names such as 02_X.PNG and 01_X.PNG, the
	 * higher number comes first.
	 */
	private static final class FileComparator implements Comparator<File> {
		public int compare(File file1, File file2) {
			return file2.getPath().compareTo(file1.getPath());
		}
	}

	public class Image {
		final String url;
		final String title;

		public Image(String url, String title) {
			// A random query parameter gives each listing a new URL for the same file, so a
			// browser does not reuse an older cached image.
			this.url = url + "?t=" + new Random().nextInt();
			this.title = title;
		}

		public String getUrl() {
			return url;
		}

		public String getTitle() {
			return title;
		}
	}

	private static final Color[] plotColors = { Color.BLUE, Color.RED, Color.GREEN,
			Color.YELLOW, Color.PINK, Color.GRAY, Color.CYAN, Color.ORANGE };

	/**
	 * Static and shared by every instance; each element is a map read through the keys name, text,
	 * mal1 and mal2. Each call to prepare parses the file again and replaces it.
	 */
	private static JSONArray				queriesArray;
	private HttpServletRequest	request;

	private String							queryText;
	private String							compiledMalPlan;
	private String							runtimeMalPlan;
	private String							queryOutput;
	private String							querySelector;
	private String							cachedFiles;
	private String							extractedFiles;

	public StartAction() {
	}

	public void prepare() throws Exception {
		try (InputStream is = StartAction.class.getResourceAsStream("/queries.json")) {
			// Uses the platform default charset for the resource bytes.
			queriesArray = (JSONArray) (new JSONParser()).parse(IOUtils.toString(is));
		}

	}

	public String execute() {
		return runquery();
	}

	public String runquery() {
		compiledMalPlan = "";
		runtimeMalPlan = "";

		try {
			int idx = queryIdxByText(queryText);
			if (idx == -1) {
				// Only a text that matches a catalogue entry keeps its selector value.
				querySelector = null;
			}

			if (StringUtils.isNotEmpty(queryText)) {
				QueryResult result = new QueryResult();
				boolean generateMalPlan = (idx == -1);
				if (generateMalPlan) {
					/* Always generate a fresh MAL plan for editable queries */
					Database.runQueryAndGetMalPlan(queryText, result);
					compiledMalPlan = result.compiledMalPlan;
					runtimeMalPlan = "Not available";
				} else {
					/* Use precomputed query plan. */
					compiledMalPlan = ((String) ((Map) queriesArray.get(idx)).get("mal1"))
							.trim();
					runtimeMalPlan = ((String) ((Map) queriesArray.get(idx)).get("mal2"))
							.trim();
				}

				try {
					// The same result object carries the plan and the data. A SQLException here is
					// caught locally, so the chart step below still runs on whatever the result
					// holds.
					Database.runQueryAndGetData(queryText, result);
					queryOutput = Database.dataToOutputString(result);

					// Only the after-dump is listed as cached; the before and after dumps are
					// compared to find newly extracted files.
					setCachedFilesFormatted(result.dumpCacheAfter);
					setExtractedFilesFormatted(result.dumpCacheBefore,
							result.dumpCacheAfter);
				} catch (SQLException e) {
					queryOutput = "error: " + e.getMessage();
				}

				if (result.type == QueryResult.ResultType.Chart) {
					File dir = new File(ServletActionContext.getServletContext()
							.getRealPath(TMP_DIR));
					if (!dir.exists()) {
						dir.mkdirs();
					}

					List<XYDataset> datasetList = createDataset(result);
					if (!datasetList.isEmpty()) {
						// stack the charts of all datasets into one image
						BufferedImage bi = new BufferedImage(IMAGE_WIDTH,
								IMAGE_HEIGHT,
								BufferedImage.TYPE_INT_ARGB);
						Graphics2D gbi = bi.createGraphics();
						// Integer division; for example, three datasets get 256 pixels each at y =
						// 0, 256 and 512, while five get 153 each and leave the bottom 3 rows
						// empty.
						int imgHeight = IMAGE_HEIGHT / datasetList.size();
						for (int i = 0; i < datasetList.size(); i++) {
							XYDataset ds = datasetList.get(i);
							JFreeChart jfreechart = createChart(idx, result, ds, (i == 0),
									(i == datasetList.size() - 1), i);
							BufferedImage img = jfreechart.createBufferedImage(IMAGE_WIDTH,
									imgHeight);
							// The chart image is already fully rendered in memory, so the observer
							// never asks for further updates.
							gbi.drawImage(img, 0, i * imgHeight, new ImageObserver() {
								public boolean imageUpdate(java.awt.Image img, int infoflags,
										int x, int y, int width, int height) {
									return false;
								}
							});
						}
						// one request at a time counts the images and writes the next
						synchronized (StartAction.class) {
							ImageIO.write(bi, "PNG", new File(dir, getNewImageName()));
						}

						// When there are no rows, there is no dataset, so no image is written and
						// control falls through to the final return.
						return "success";
					}
				}
			} else {
				// The plan fields were already cleared at the top, so every output field is now
				// empty.
				queryOutput = "";
				cachedFiles = "";
				extractedFiles = "";

			}
		} catch (SQLException e) {
			queryOutput = "error: " + e.getMessage();
		} catch (IOException e) {
			queryOutput = "error: " + e.getMessage();
		}
		return "success";
	}

	public String cleanup() {
		File dir = new File(ServletActionContext.getServletContext().getRealPath(
				TMP_DIR));
		try {
			// the image directory does not exist until the first chart is written
			if (dir.exists()) {
				FileUtils.cleanDirectory(dir);
			}
		} catch (IOException e) {
			e.printStackTrace();
			queryOutput = "error: " + e.getMessage();
		}
		return "success";
	}

	// Querypane
	@SuppressWarnings("unchecked")
	public List<String> getQueries() {
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < queriesArray.size(); i++) {
			Map<?, ?> map = (Map<?, ?>) queriesArray.get(i);
			result.add((String) map.get("name"));
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public List<String> getQueryStrings() {
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < queriesArray.size(); i++) {
			Map<?, ?> map = (Map<?, ?>) queriesArray.get(i);
			result.add(((String) map.get("text")).trim());
		}
		return result;
	}

	public String getQueryText() {
		return queryText;
	}

	public void setQueryText(String queryText) {
		this.queryText = queryText;
	}

	// Resultpane
	public String getQueryOutput() {
		return queryOutput;
	}

	public void setQueryOutput(String queryOutput) {
		this.queryOutput = queryOutput;
	}

	public String getQuerySelector() {
		return querySelector;
	}

	public void setQuerySelector(String querySelector) {
		this.querySelector = querySelector;
	}

	public String getCompiledMalPlan() {
		return compiledMalPlan;
	}

	public void setCompiledMalPlan(String compiledMalPlan) {
		this.compiledMalPlan = compiledMalPlan;
	}

	public String getRuntimeMalPlan() {
		return runtimeMalPlan;
	}

	public void setRuntimeMalPlan(String runtimeMalPlan) {
		this.runtimeMalPlan = runtimeMalPlan;
	}

	public List<Image> getImages() {
		List<Image> result = new ArrayList<Image>();
		for (File s : getPngImages()) {
			// The title drops the three-character prefix and the four-character suffix; for
			// example, 03_CUSTOM.PNG yields CUSTOM.
			result.add(new Image(request.getContextPath() + TMP_DIR + '/' + s.getName(),
					s.getName().substring(3, s.getName().length() - 4)));
		}
		return result;
	}

	public File[] getPngImages() {
		File dir = new File(ServletActionContext.getServletContext().getRealPath(
				TMP_DIR));
		// The match on the .PNG suffix is case-sensitive, which fits the names produced by
		// getNewImageName.
		File pngImages[] = dir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".PNG");
			}
		});
		// the image directory does not exist until the first chart is written
		if (pngImages == null) {
			return new File[0];
		}
		Arrays.sort(pngImages, new FileComparator());
		return pngImages;
	}

	private static JFreeChart createChart(int idx, QueryResult result,
			XYDataset xydataset, boolean firstPlot, boolean lastPlot, int colorIndex) {
		// Only the top chart of the stack gets a title, and only the bottom chart gets an x-axis
		// label, so the stacked image reads as one figure.
		String title = firstPlot ? (idx != -1 ? ((String) ((Map<?, ?>) queriesArray
				.get(idx)).get("name")) : "Custom Query") : "";
		String x_axis = lastPlot ? "sample_time" : "";
		JFreeChart jfreechart = ChartFactory.createTimeSeriesChart(title, x_axis,
				"sample_value",
				xydataset, true, true, false);
		final XYPlot xyplot = (XYPlot) jfreechart.getPlot();
		xyplot.setDomainPannable(true);
		xyplot.setRangePannable(false);
		xyplot.setDomainCrosshairVisible(true);
		xyplot.setRangeCrosshairVisible(true);

		XYItemRenderer xyitemrenderer = xyplot.getRenderer();
		// Each dataset holds one series, so only series 0 is coloured; the colour cycles by stack
		// position, so position 8 wraps back to blue.
		xyitemrenderer.setSeriesPaint(0, plotColors[colorIndex % plotColors.length]);
		if (xyitemrenderer instanceof XYLineAndShapeRenderer) {
			XYLineAndShapeRenderer xylineandshaperenderer = (XYLineAndShapeRenderer) xyitemrenderer;
			xylineandshaperenderer.setBaseShapesVisible(false);
		}
		return jfreechart;
	}

	/**
	 * Starts a new dataset whenever the station and channel pair differs from the previous row.
	 * Rows for the same pair that are not adjacent therefore produce separate datasets and
	 * separate stacked charts. A missing station or channel is shown as unknown.
	 */
	private static List<XYDataset> createDataset(QueryResult result) {
		List<XYDataset> datasetList = new ArrayList<XYDataset>();
		TimeSeries timeseries = null;
		TimeSeriesCollection timeseriescollection = null;
		String timeSeriesTitle = "";
		for (Row row : result.rows) {
			String tsTitle = StringUtils.defaultString(row.station, "unknown") + ", "
					+ StringUtils.defaultString(row.channel, "unknown");
			if (!tsTitle.equals(timeSeriesTitle)) {
				timeSeriesTitle = tsTitle;
				timeseries = new TimeSeries(timeSeriesTitle);
				timeseriescollection = new TimeSeriesCollection(timeseries);
				datasetList.add(timeseriescollection);
			}
			RegularTimePeriod p = new Millisecond(row.time);
			// Keeps the first value for a repeated millisecond, because TimeSeries.add rejects a
			// period it already holds.
			if (timeseries.getValue(p) == null) {
				timeseries.add(p, row.value);
			}
		}
		return datasetList;
	}

	public String getNewImageName() {
		int idx = queryIdxByText(queryText);
		String queryName = (idx == -1 ? "CUSTOM" : (String) ((Map<?, ?>) queriesArray
				.get(idx)).get("name"));
		// Numbers the file as one more than the current PNG count; for example, with two images
		// present, a custom query gets 03_CUSTOM.PNG. runquery calls this inside its lock, so the
		// count and the write happen together.
		return String.format("%02d_%s.PNG", getPngImages().length + 1, queryName);
	}

	public void setServletRequest(HttpServletRequest request) {
		this.request = request;
	}

	// determine index of query in queriesArray based on the query contents
	private int queryIdxByText(String text) {
		if (text != null) {
			for (int i = 0; i < queriesArray.size(); i++) {
				Map<?, ?> map = (Map<?, ?>) queriesArray.get(i);
				String txt = ((String) map.get("text")).trim();
				// Both sides are trimmed, so whitespace around the text does not prevent a match;
				// the first matching entry wins.
				if (txt.equals(text.trim())) {
					return i;
				}
			}
			return -1;
		} else {
			return -1;
		}
	}

	public String getCachedFiles() {
		return cachedFiles;
	}

	public String getExtractedFiles() {
		return extractedFiles;
	}

	public void setCachedFiles(String cachedFiles) {
		this.cachedFiles = cachedFiles;
	
	}

	public void setExtractedFiles(String extractedFiles) {
		this.extractedFiles = extractedFiles;
	
	}

	public void setCachedFilesFormatted(String cachedFiles) {
		StringBuffer result = new StringBuffer();
		// The separator string is a set of characters, so both CR and LF split lines and empty
		// lines are dropped.
		String lines[] = StringUtils.split(cachedFiles, "\r\n");
		int index = 0;
		for (String s : lines) {
			int idx1 = s.indexOf("(,,,)");
			int idx2 = s.lastIndexOf('/');
			int idx3 = s.lastIndexOf('\"');
			// A line qualifies only if the marker comes first, then a slash, then a closing quote.
			// For example, name (,,,) "/a/b/f.dat" becomes name followed by two spaces and f.dat.
			if (idx1 != -1 && idx2 > idx1 && idx3 > idx2) {
				String add = StringUtils.stripEnd(s.substring(0, idx1), " ") + "  "
						+ s.substring(idx2 + 1, idx3) + "\r\n";
				// Inserts at the end of the most recent non-matching line. Consecutive matches
				// after that line therefore come out in reverse order, because each new match is
				// placed before the previous one.
				result.insert(index, add);
			} else {
				s = StringUtils.replace(s,"Instr","Filename");
				result.append(s).append("\r\n");
				// Later matching lines are inserted after this point.
				index = result.length();
			}
		}
	this.cachedFiles =result.toString();
	}

	public void setExtractedFilesFormatted(String cachedFiles,
			String extractedFiles) {
		StringBuffer result = new StringBuffer();
		// Despite the parameter names, runquery passes the before-dump first and the after-dump
		// second.
		String cachedLines[] = StringUtils.split(cachedFiles, "\r\n");
		String extractedLines[] = StringUtils.split(extractedFiles, "\r\n");
		// Files count as extracted only when the after-dump has more lines; extra lines are
		// assumed to be appended at the end.
		if (cachedLines.length >= extractedLines.length) {
			this.extractedFiles= "No files extracted";
			return;
		}
		for (int i = cachedLines.length; i < extractedLines.length; i++) {
			String s = extractedLines[i];
			int idx1 = s.lastIndexOf('/');
			int idx2 = s.lastIndexOf('\"');
			if (idx1 != -1 && idx2 > idx1) {
				result.append(s.substring(idx1 + 1, idx2)).append("\r\n");
			} else {
				result.append(s).append("\r\n");
			}
		}

		this.extractedFiles = result.toString();
	}
}
