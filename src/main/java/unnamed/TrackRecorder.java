/*
 * Records a track as a list of Track2 segments, derives totals and bounds from them, and writes
 * GPX-style output through a PrintStream on a temporary file. openFile must succeed before
 * startSegment or stopSegment is called, because both print to output. closeFile can close the
 * open segment and the header tags before it releases the streams. Points enter through
 * insertPoint or insertPointAt, which also widen the bounds. Segments can be added live, by
 * timestamp, or by fitting a finished segment between existing ones.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

public final class TrackRecorder {
	/**
	 * Entries may be null, and each loop below skips them.
	 */
	private Vector segments = new Vector(0,1);
	/**
	 * expandBounds only ever lowers minBounds.lon and raises minBounds.lat, and does the opposite
	 * for maxBounds. So minBounds ends at the smallest longitude and largest latitude, and
	 * maxBounds at the largest longitude and smallest latitude. The 1000/-1000 starting values are
	 * replaced by the first inserted point.
	 */
	private GeoPoint minBounds = new GeoPoint(1000,-1000,-1000);
	private GeoPoint maxBounds = new GeoPoint(-1000,1000,-1000);
	private String name = null;
	private String path = null;
	private String tempPath = null;
	private String sourcePath = null;
	private int color = UiResources.getColor(512);
	/**
	 * setColor keeps this equal to 0xFFFFFF minus color.
	 */
	private int inverseColor = UiResources.getColor(513);
	/**
	 * Stays -1 until setSelectedIndex is called.
	 */
	private int selectedIndex = -1;
	private int width = 0;
	
	/**
	 * Null unless openFile succeeded. It is reset to null again on close.
	 */
	public PrintStream output = null;
	private OutputStream outputStream = null;
	private FileConnection fileConnection = null;
	
	public TrackRecorder(String name){
		this.name = name;
	}
	
	/**
	 * Both sourcePath and path start as copies of the target id. Only this constructor sets
	 * tempPath, which is the id with ".tmp" appended, resolved against the tracks location.
	 */
	public TrackRecorder(Target target){
		this.name = target.getName();
		this.sourcePath = new String(target.getId());
		this.path = new String(this.sourcePath);
		this.tempPath = AppDataStore.resolveTracksPath(path+".tmp");
	}
	
	public final String getName(){
		return this.name;
	}
	
	public final void setName(String name){
		this.name = name;
	}
	
	public final String getPath(){
		return this.path;
	}
	
	public final void setPath(String path){
		this.path = path;
	}
	
	public final String getSourcePath(){
		return this.sourcePath;
	}
	
	public final int countPoints(){
		int size = this.segments.size();
		Track2 segment = null;
		int totalPoints = 0;
		
		for (int i=0; i<size; i++){
			segment = (Track2) this.segments.elementAt(i);
			if (segment==null){
				continue;
			}
			totalPoints += segment.getPointCount();
		}

		return totalPoints;
	}
	
	/**
	 * Example: a first point at lon 10, lat 50 makes both corners (10, 50). A second point at lon
	 * 12, lat 48 moves maxBounds.lon to 12 and maxBounds.lat to 48.
	 */
	private final void expandBounds(double lon, double lat){
		if (this.minBounds.lon>lon){
			this.minBounds.lon = lon;
		}
		if (this.minBounds.lat<lat){
			this.minBounds.lat = lat;
		}
		if (this.maxBounds.lon<lon){
			this.maxBounds.lon = lon;
		}
		if (this.maxBounds.lat>lat){
			this.maxBounds.lat = lat;
		}
	}
	
	public final String toString(){
		return this.name;
	}
	
	/**
	 * The target is looked up by sourcePath used as a name. Its stored last point is replaced only
	 * when the recorded last point has a strictly later timestamp.
	 */
	public final void updateStoredTrack(){
		TimedPoint lastPoint = this.getLastPoint();
		if (lastPoint==null){
			return;
		}
		
		Target track = TargetManager.getTargetByName(this.sourcePath);
		if (track==null){
			return;
		}
		TrackPoint2 savedTrackPoint = track.getLastTrackPoint();
		if (lastPoint.timestamp>savedTrackPoint.timestamp){
			track.setLastTrackPoint(lastPoint.toWaypoint());
		}
	}

	/**
	 * Append mode opens the stream at the current file size, so earlier content is kept. A fresh
	 * file instead gets the opening tags, the name line and a first segment. Each failure path
	 * returns false, and the finally block then closes whatever was already opened.
	 */
	public final boolean openFile(boolean forAppend){
		boolean success = true;

		try {
			this.fileConnection = FileUtil.openFile(AppDataStore.resolveAppPath(this.tempPath), true, forAppend);
			if (this.fileConnection == null) {
				success = false;
				return success;
			}

			if(forAppend){
				this.outputStream = this.fileConnection.openOutputStream(this.fileConnection.fileSize());
			}
			else{
				this.outputStream = this.fileConnection.openOutputStream();
			}
			if (this.outputStream == null) {
				success = false;
				return success;
			}
			
			this.output = new PrintStream(this.outputStream);
			if (this.output == null) {
				success = false;
				return success;
			}
			
			// Only a new file writes the header, because an appended file already has one.
			if (!forAppend){
			    GpxWriter.printTag(this.output, 0, true);
			    GpxWriter.printTag(this.output, 4, true);
			    this.output.println("   <name>"+this.name+"</name>");
			    this.startSegment();
			}
		}
		catch (IOException e) {
			success = false;
		}
		finally {
			// Runs only on failure. It closes the streams in the reverse order of opening and
			// ignores errors from closing.
			if (!success) {
				if(this.output!=null){
					this.output.close();
					this.output = null;
				}
				
				try {
					if(this.outputStream!=null){
						Log2.debug("Track outputStream.close();");
						this.outputStream.close();
					}
					if(this.fileConnection!=null){
						Log2.debug("Track fileConnection.close();");
						this.fileConnection.close();
					}
				} catch (Exception e) {
				}
			}
		}
		
		return success;
	}

	/**
	 * With state true, the current segment is stopped and tags 4 and 0 are closed, mirroring the
	 * order openFile opened them. Close errors are ignored.
	 */
	public final void closeFile(boolean state){
		if(this.output!=null){
			if (state){
				this.stopSegment();
			    GpxWriter.printTag(this.output, 4, false);
			    GpxWriter.printTag(this.output, 0, false);
			}
			
			Log2.debug("Track tracklogStream.close();");
			this.output.close();
			this.output = null;
		}
				
		try {
			if(this.outputStream!=null){
				Log2.debug("Track outputStream.close();");
				this.outputStream.close();
			}
			// When there is no connection, there is nothing left to close.
			if(this.fileConnection==null){
				return;			
			}
			Log2.debug("Track fileConnection.close();");
			this.fileConnection.close();
		} catch (Exception e) {
		}
	}

	public final void setWidth(int width){
		this.width = width;
	}
	
	/**
	 * Flattens the points of every segment, in list order, into one disabled Route and skips null
	 * segments and points.
	 */
	public final Route buildTrack(){
		Route track = new Route(this.name);
		track.setEnabled(false);

		int segmentsSize = this.segments.size();
		Track2 segment = null;
		TimedPoint point = null;
		
		for (int i=0; i<segmentsSize; i++){
			segment = (Track2) this.segments.elementAt(i);
			if (segment==null){
				continue;
			}
			for (int j=0; j<segment.getPointCount(); j++){
				point = segment.getPoint(j);
				if (point==null){
					continue;
				}
				track.addPoint(point);
			}
		}
		
		return track;
	}
	
	public final int getWidth(){
		return this.width;
	}
	
	public final String getTempPath(){
		return this.tempPath;
	}
	
	public final double getTotalDistance(){
		double totalDistance = 0.0D;
		Track2 segment = null;
		
		for (int i=0; i<this.segments.size(); i++){
			segment = (Track2) this.segments.elementAt(i);
			if (segment==null){
				continue;
			}
			totalDistance += segment.getDistance();
		}
		
		return totalDistance;
	}
	
	/**
	 * Starts at 0, so an empty list gives 0. A negative segment speed never wins.
	 */
	public final double getMaxValue(){
		double maxValue = 0.0D;
		double segmentValue = 0.0D;
		Track2 segment = null;
		
		for (int i=0; i<this.segments.size(); i++){
			segment = (Track2) this.segments.elementAt(i);
			if (segment==null){
				continue;
			}
			segmentValue = segment.getMaxSpeed();
			if (segmentValue>maxValue) {
				maxValue = segmentValue;
			}
		}
		
		return maxValue;
	}
	
	public final long getTotalDuration(){
		long totalDuration = 0;
		Track2 segment = null;
		
		for (int i=0; i<this.segments.size(); i++){
			segment = (Track2) this.segments.elementAt(i);
			if (segment==null){
				continue;
			}
			totalDuration += segment.getDuration();
		}
		
		return totalDuration;
	}
	
	public final int getColor(){
		return this.color;
	}
	
	public final int getInverseColor(){
		return this.inverseColor;
	}

	public final void setColor(int color){
		this.color = color;
		// Example: color 0x00FF00 gives inverseColor 0xFF00FF.
		this.inverseColor = 0xFFFFFF-color;
	}

	public final void setSelectedIndex(int selectedIndex){
		this.selectedIndex = selectedIndex;
	}
	
	public final int getSelectedIndex(){
		return selectedIndex;
	}
	
    /**
     * Output must already be open. The same Settings.now() value is stored as the segment start,
     * written to the file and returned.
     */
    public final long startSegment(){
		Track2 segment = new Track2();
		long startTime = Settings.now();
		
		segment.setStartTime(startTime);
		this.segments.addElement(segment);
		GpxWriter.printTag(this.output, 5, true);
		this.output.println("    <trksegstart>" + startTime + "</trksegstart>");

		return startTime;
    }
    
    
	/**
	 * Acts only on the last segment. The end time and closing tag are written only while the end
	 * time is still 0, so a second call writes nothing and returns 0.
	 */
	public final long stopSegment(){
		Track2 segment = null;
		long stopTime = 0L;
		if(this.segments==null || this.segments.isEmpty()){
			return stopTime;
		}
	
		segment = (Track2) this.segments.elementAt(this.segments.size()-1);
		if (segment==null){
			return stopTime;
		}

		if (segment.getEndTime()==0L){
			stopTime = Settings.now();
			segment.setEndTime(stopTime);
			this.output.println("    <trksegstop>" + stopTime + "</trksegstop>");
			GpxWriter.printTag(this.output, 5, false);
		}
		
		return stopTime;
	}
	
	/**
	 * Position 0 is the last segment. With 3 segments, position 0 gives index 2 and position 2
	 * gives index 0. Anything outside that range gives null.
	 */
	public final Track2 getSegmentFromEnd(int position){
		if (position>=0 && position<this.segments.size()) {
			return (Track2)this.segments.elementAt(this.segments.size()-1-position);
		}
		
		return null;
	}
	
	public final int getSegmentCount(){
		return segments.size();
	}

	/**
	 * The point goes into the first segment whose addPoint accepts it. Bounds are widened only on
	 * acceptance, and false means no segment took it.
	 */
	public final boolean insertPoint(TimedPoint point){
		if(this.segments==null){
			return false;
		}
		
		int segmentsSize = this.segments.size();
		Track2 segment = null;


		for (int i=0; i<segmentsSize; i++){
			segment = (Track2) this.segments.elementAt(i);
			if (segment==null){
				continue;
			}

			if(segment.addPoint(point)){
				this.expandBounds(point.lon, point.lat);
				return true;
			}
		}

		return false;
	}

	/**
	 * Only the upper end of index is checked here.
	 */
	public final boolean insertPointAt(int index, TimedPoint point){
		if(this.segments==null){
			return false;
		}
		if(this.segments.size()<=index){
			return false;
		}
		
		Track2 segment = null;

		segment = (Track2) this.segments.elementAt(index);
		if (segment==null){
			return false;
		}

		if(segment.addPoint(point)){
			this.expandBounds(point.lon, point.lat);
			return true;
		}

		return false;
	}
	
	/**
	 * The new segment is placed before the first segment that started earlier than timestamp, so a
	 * list ordered by descending start time stays that way. Example: starts 300, 200, 100 and
	 * timestamp 250 give index 1. A timestamp not later than any start is appended at the end. The
	 * returned value is the position used.
	 */
	public final int insertSegmentByTime(long timestamp){
		if(this.segments==null){
			return -1;
		}
		
		int segmentsSize = this.segments.size();
		Track2 segment = null;

		if(segmentsSize==0){
			Track2 newSegment = new Track2();
			newSegment.setStartTime(timestamp);
			this.segments.insertElementAt(newSegment, 0);
			return 0;
		}
		
		for (int i=0; i<segmentsSize; i++){
			segment = (Track2) this.segments.elementAt(i);
			if (segment==null){
				continue;
			}

			if(timestamp>segment.getStartTime()){
				Track2 newSegment = new Track2();
				newSegment.setStartTime(timestamp);
				this.segments.insertElementAt(newSegment, i);
				return i;
			}
		}

		Track2 newSegment = new Track2();
		newSegment.setStartTime(timestamp);
		this.segments.addElement(newSegment);
		return segmentsSize;
	}
	
	/**
	 * A single existing segment decides the position by start time alone. With more segments, the
	 * new one goes into the first gap where it starts after the previous end, has a non-zero end
	 * and ends before the next start. Otherwise it is appended only if it starts after the last
	 * segment ends, and it is left out in every other case.
	 */
	public final void insertSegment(Track2 newSegment){
		if(this.segments==null){
			return;
		}
		
		int segmentsSize = this.segments.size();
		Track2 segment = null;

		if(segmentsSize==0){
			this.segments.insertElementAt(newSegment, 0);
			return;
		}
		if (segmentsSize == 1) {
			segment = (Track2) this.segments.elementAt(0);
			if (segment.getStartTime() > newSegment.getStartTime()) {
			   this.segments.insertElementAt(newSegment, 0);
			}
			else {
			   this.segments.insertElementAt(newSegment, 1);
			}
			return;
		}

		if (segmentsSize > 1) {
			Track2 previous = null, current = null;

			for (int i = 1; i < segmentsSize; i++) {
			   previous = (Track2) this.segments.elementAt(i - 1);
			   current = (Track2) this.segments.elementAt(i);
			   if (previous==null||current==null){
				   continue;
			   }
			   
			   if (newSegment.getStartTime() > previous.getEndTime() && newSegment.getEndTime() > 0L && newSegment.getEndTime() < current.getStartTime()) {
			      this.segments.insertElementAt(newSegment, i);
			      return;
			   }
			   else if (i==(segmentsSize-1) && newSegment.getStartTime()>current.getEndTime()){
           			this.segments.addElement(newSegment);
			   }
			}
			
			return;
		}
	}
	
	/**
	 * Returns the index of the added, empty segment, which is the last position.
	 */
	public final int appendSegment(){
		if(this.segments!=null){
			this.segments.addElement(new Track2());
		}
		
		return (this.segments.size()-1);
	}

	/**
	 * An index beyond the list, or a null entry, leaves everything unchanged.
	 */
	public final void setSegmentEnd(long timestamp, int index){
		if(this.segments==null){
			return;
		}
		if(this.segments.size()<=index){
			return;
		}
		
		Track2 segment = (Track2)this.segments.elementAt(index);
		if(segment==null){
			return;
		}

		segment.setEndTime(timestamp);
	}
	
	/**
	 * Looks only at the first segment, so it returns null when that segment is empty even if later
	 * segments hold points.
	 */
	public final TimedPoint getFirstPoint(){
		Track2 segment = null;
		
		if (this.segments.size()>0){
			segment = (Track2) this.segments.elementAt(0);
			if (segment!=null){
				if (segment.getPointCount()>0){
					return segment.getPoint(0);
				}
			}
		}
		
		return null;
	}

	/**
	 * Walks backwards past null and empty segments to the last point of the latest segment that
	 * has any.
	 */
	public final TimedPoint getLastPoint(){
		Track2 segment = null;
				
		for (int i=this.segments.size()-1; i>=0; i--){
			segment = (Track2) this.segments.elementAt(i);
			if (segment!=null){
				if (segment.getPointCount()>0){
					return segment.getPoint(segment.getPointCount()-1);
				}
			}
		}
			
		return null;
	}
	

}
