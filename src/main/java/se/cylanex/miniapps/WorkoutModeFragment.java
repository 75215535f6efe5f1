/*
 * Runs one workout on screen. It loads the workout's exercise rows in the background and repeats
 * them by rounds or sets through the two cursor wrappers. It waits until every row is marked
 * downloaded, then steps through warmup, workout and rest phases driven by PieTimer callbacks,
 * playing each exercise's video and finally showing and storing a score. Timed workouts count
 * every phase down; reps workouts swap the pie for a reps panel and wait for the done button.
 * Tapping pauses everything and shows a thumbnail grid for jumping to another exercise, and the
 * state saved in onSaveInstanceState is reapplied by resumeWorkout once exercises have loaded
 * again.
 */
package se.cylanex.miniapps;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.VideoView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.MapBuilder;
import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.io.File;

import se.cylanex.miniapps.drawable.TimeLine;
import se.cylanex.miniapps.widget.PieTimer;

public class WorkoutModeFragment extends Fragment implements PieTimer.TimerListener,
		View.OnClickListener {
	/**
	 * Values of workoutState. They are saved under "workoutState" and reapplied through
	 * setWorkoutState, which is also where COMPLETED triggers the end screen.
	 */
	static final int WARMUP = 0;
	static final int WORKOUT = 1;
	static final int REST = 2;
	static final int COMPLETED = 3;

	/**
	 * Warmup length in seconds. The normal warmup is 1000 * 10 = 10000 ms, while jumping to an
	 * exercise from the pause grid uses 500 * 10 = 5000 ms.
	 */
	static final int WARMUP_TIME = 10;

	/**
	 * Foreground colours, passed as the first argument of timer.setColor for each phase.
	 */
	private static final int WARMUP_COLOR = 0xFF9E9E9E;
	private static final int WORKOUT_COLOR = 0xFF77CC00;// MAIN COLOR
	private static final int REST_COLOR = 0xFF33B5E5;

	/**
	 * Background colours, passed as the second argument of timer.setColor for the matching phase.
	 */
	private static final int WARMUP_COLOR_BG = 0xFF5C5C5C;
	private static final int WORKOUT_COLOR_BG = 0xFFCC0000;
	private static final int REST_COLOR_BG = 0xFF0081AC;

	/**
	 * Becomes true after the first load in which every exercise is downloaded while the fragment
	 * is resumed; onClick ignores every click until then.
	 */
	public boolean exercisesLoaded() {
		return exercisesLoaded;
	}

	private WorkoutMeta workout;
	private TextView timerText;
	private TextView timerNumber;
	private TextView animText;
	/**
	 * Start and end values of the session score count-up in endWorkout.
	 */
	private int animTextS;
	private int animTextE;
	private View pieWrapper;
	private TwoWayGridView exList;
	private ThumbnailAdapter thumbnailAdapter;
	private View previewView;
	private AnimatorSet slideInOutAnim;
	/**
	 * Expanded cursor position of the exercise being shown; setVideo updates it only when a video
	 * path could be built.
	 */
	private int workoutPos;
	private TimeLine timeLine;
	private View timeLineView;
	private AnimatorSet timerInAnim;
	private AnimatorSet timerOutAnim;
	private View goText;
	private AnimatorSet goAnim;
	/**
	 * Last whole-second value written to timerNumber, so the text and the three-second cue change
	 * only when the second changes.
	 */
	private long countDown;
	private PieTimer timer;
	private int workoutState = WARMUP;
	private View mediaProgress;
	/**
	 * Grid position chosen while paused, or -1 for none; choosing the same cell a second time
	 * resumes at that exercise.
	 */
	private int selectedPosition = -1;
	private boolean exercisesLoaded = false;
	private VideoView videoView;
	private View pauseOverlay;
	private boolean paused;
	/**
	 * Score collected so far: workout.time / 10 per timed exercise and workout.reps / 3 per reps
	 * exercise, rounded only when shown or logged.
	 */
	private float pendingScore;
	private SoundPool soundPool;
	private boolean soundOn;
	private int tickSound;
	private int goSound;
	private int doneSound;
	/**
	 * Stream id of the last sound started, stopped when the user jumps to another exercise.
	 */
	private int playingSnd;
	/**
	 * Either the loaded cursor itself or a RoundsCursor or SetsCursor over it, so its count and
	 * positions are the expanded ones.
	 */
	private Cursor exerciseCursor;
	private AnimatorSet repsInAnim;
	private AnimatorSet repsOutAnim;

	private View repsWrapper;
	private View repsButton;
	private View thumbPlay;
	private boolean timeBased;

	/**
	 * Milliseconds elapsed in the current timer phase, taken from onTimerUpdate and saved so a
	 * recreated fragment can resume the pie where it was.
	 */
	private long stateProgress;

	private Handler mHandler = new Handler();

	boolean mNavVisible;
	int mLastSystemUiVis;
	/**
	 * Reposted every 500 ms by loadExercises while any exercise is not yet downloaded.
	 */
	Runnable reloadExercises = new Runnable() {

		@Override
		public void run() {
			loadExercises();
		}
	};
	private Runnable playGoSound = new Runnable() {

		@Override
		public void run() {
			playSound(goSound);
		}
	};
	/**
	 * Most recent state bundle seen by any lifecycle callback; null means a fresh start, and
	 * non-null makes a finished load restore that state.
	 */
	private Bundle savedInstanceState;

	public WorkoutModeFragment() {
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.savedInstanceState = savedInstanceState;
		// Score and phase are read back before anything else; a bundle without a phase falls back
		// to REST.
		if (savedInstanceState != null) {
			pendingScore = savedInstanceState.getFloat("pendingScore");
			workoutState = savedInstanceState
					.getInt("workoutState", REST);
		}
		View view = inflater.inflate(R.layout.workout_mode_fragment, container,
				false);

		pauseOverlay = view.findViewById(R.id.pauseOverlay);

		// A positive workout.time makes every phase timed; otherwise the workout phase is counted
		// in reps and closed by the reps done button.
		workout = (WorkoutMeta) getArguments().get("workout");

		timeBased = workout.time > 0;

		timer = (PieTimer) view.findViewById(R.id.pieTimer);
		timer.setTimerListener(this);
		// Seconds to milliseconds, e.g. a time of 30 gives 30000.
		timer.setTime(workout.time * 1000);

		timerText = (TextView) view.findViewById(R.id.pieText);
		timerNumber = (TextView) view.findViewById(R.id.pieNumber);
		pieWrapper = view.findViewById(R.id.pieWrapper);
		repsWrapper = view.findViewById(R.id.repsWrapper);
		

		timeLineView = view.findViewById(R.id.timeLine);
		timeLine = new TimeLine(Color.TRANSPARENT, 0xFF0086B3, 0xFF00DDFF,
				0xFFCCCCCC);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			timeLineView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			timeLineView.setBackground(timeLine);
		} else {
			timeLineView.setBackgroundDrawable(timeLine);
		}

		videoView = (VideoView) view.findViewById(R.id.workoutVideoView);
		// Looping keeps the exercise video running for however long the phase lasts.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.setLooping(true);
			}
		});

		// Taps anywhere on the root reach the last branch of onClick, which toggles pause.
		view.setOnClickListener(this);

		View soundToggle = view.findViewById(R.id.soundToggle);
		soundToggle.setOnClickListener(this);

		SharedPreferences prefs = getActivity().getSharedPreferences(
				"vtPreferences", Context.MODE_PRIVATE);
		soundOn = prefs.getBoolean("workoutSoundEnabled", true);
		((ToggleButton) soundToggle).setChecked(soundOn);

		View doneButton = view.findViewById(R.id.workoutDoneButton);
		doneButton.setOnClickListener(this);
		// In reps mode doneButton is rebound to the reps button, so both done buttons get this
		// fragment as their listener.
		if (!timeBased) {
			repsButton = doneButton = view.findViewById(R.id.repsDoneButton);
			doneButton.setVisibility(View.VISIBLE);
			doneButton.setOnClickListener(this);
			// Zero-length alpha animations set the alpha through the animation library, so in reps
			// mode the pie and reps views start out transparent and isReallyVisible treats them as
			// hidden until showTimer or showReps runs.
			ObjectAnimator.ofFloat(pieWrapper, "alpha", 0.1f, 0f).setDuration(0)
					.start();
			ObjectAnimator.ofFloat(repsWrapper, "alpha", 0.1f, 0f)
					.setDuration(0).start();
			TextView repsNumber = (TextView) view.findViewById(R.id.repsNumber);
			repsNumber.setText(String.valueOf(workout.reps));
		} else {
			// In timed mode the reps panel stays invisible, so isReallyVisible reports it hidden
			// and hideReps never animates it.
			repsWrapper.setVisibility(View.INVISIBLE);
		}

		/* set up the exercise grid */
		thumbnailAdapter = new ThumbnailAdapter(getActivity(), null,
				R.layout.thumbnail_workout, R.id.thumb_play);
		exList = (TwoWayGridView) view.findViewById(R.id.exerciseGrid);
		exList.setAdapter(thumbnailAdapter);
		exList.setLongClickable(false);

		// The first tap on a cell only selects it. A second tap on the same cell resumes, and
		// setPaused then jumps to selectedPosition.
		exList.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onItemClick(TwoWayAdapterView<?> parent, View v,
					int position, long id) {
				thumbnailAdapter.clearSelection();
				thumbnailAdapter.toggleCell(id, v);
				if (position == selectedPosition) {
					setPaused(false);
				} else {
					selectedPosition = position;
				}
			}
		});
		// On finger up this clears any grid choice and toggles pause. It returns true for every
		// event so the overlay consumes touches and the root click listener does not also fire.
		pauseOverlay.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					selectedPosition = -1;
					setPaused(!paused);
				}
				return true;
			}
		});

		previewView = view.findViewById(R.id.preview);
		mediaProgress = view.findViewById(R.id.loadingOverlay);
		goText = view.findViewById(R.id.goText);
		// The GO label starts transparent and only goAnim makes it opaque.
		ObjectAnimator.ofFloat(goText, "alpha", 0.1f, 0).setDuration(0).start();
		setupAnimations();
		// System bars and action bar are hidden one second after the view is built.
		mHandler.postDelayed(mNavHider, 1000);
		return view;
	}

	/**
	 * Builds all animator sets once so later calls only start or end them; each targets a view
	 * found in onCreateView.
	 */
	private void setupAnimations() {
		slideInOutAnim = new AnimatorSet();
		AnimatorSet in = new AnimatorSet();
		// The preview title zooms in from four times its size while fading in over 300 ms.
		in.playTogether(
				ObjectAnimator.ofFloat(previewView, "translationX", 0, 0),
				ObjectAnimator.ofFloat(previewView, "scaleX", 4, 1),
				ObjectAnimator.ofFloat(previewView, "scaleY", 4, 1),
				ObjectAnimator.ofFloat(previewView, "alpha", 0, 1));
		AnimatorSet out = new AnimatorSet();

		ObjectAnimator trans = ObjectAnimator.ofFloat(previewView,
				"translationX", 0, 500);
		trans.setInterpolator(new AccelerateInterpolator());
		ObjectAnimator alphaOut = ObjectAnimator.ofFloat(previewView, "alpha",
				1, 0);
		alphaOut.setInterpolator(new LinearInterpolator());

		out.playTogether(trans, alphaOut);
		in.setDuration(300);
		out.setDuration(300);
		slideInOutAnim.play(in);
		// The slide-out waits on both the in animation and a 3000 ms delay that starts with the
		// set, so the title stays about three seconds, then moves 500 px right and fades.
		slideInOutAnim.play(out).after(in).after(3000);
		// Without ordering, this zero-length move runs at the start of the set and puts the
		// preview back at x 0 after an earlier slide-out.
		slideInOutAnim.play(
				ObjectAnimator.ofFloat(previewView, "translationX", 0, 0)
						.setDuration(0));

		timerInAnim = new AnimatorSet();
		timerInAnim
				.playTogether(
						ObjectAnimator.ofFloat(pieWrapper, "scaleY", 0, 1),
						ObjectAnimator.ofFloat(pieWrapper, "alpha", 0, 1));
		timerInAnim.setDuration(300);
		timerInAnim.setInterpolator(new AccelerateInterpolator());

		timerOutAnim = new AnimatorSet();
		timerOutAnim
				.playTogether(
						ObjectAnimator.ofFloat(pieWrapper, "scaleY", 1, 0),
						ObjectAnimator.ofFloat(pieWrapper, "alpha", 1, 0));
		timerOutAnim.setDuration(300);
		timerOutAnim.setInterpolator(new DecelerateInterpolator());

		repsInAnim = new AnimatorSet();
		repsInAnim.playTogether(
				ObjectAnimator.ofFloat(repsWrapper, "scaleY", 0, 1),
				ObjectAnimator.ofFloat(repsWrapper, "alpha", 0, 1));
		repsInAnim.setDuration(300);
		repsInAnim.setInterpolator(new AccelerateInterpolator());

		repsOutAnim = new AnimatorSet();
		repsOutAnim.playTogether(
				ObjectAnimator.ofFloat(repsWrapper, "scaleY", 1, 0),
				ObjectAnimator.ofFloat(repsWrapper, "alpha", 1, 0));
		repsOutAnim.setDuration(300);
		repsOutAnim.setInterpolator(new DecelerateInterpolator());
		// Ending or cancelling sets the panel GONE, so isReallyVisible turns false and showReps
		// makes it visible again before fading it in.
		repsOutAnim.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {
				repsWrapper.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				repsWrapper.setVisibility(View.GONE);
			}
		});

		goAnim = new AnimatorSet();
		// GO jumps to full alpha and pulses to 1.2x scale within 100 ms; the 800 ms fade starts at
		// 400 ms, so it is gone about 1.2 s after starting.
		goAnim.play(ObjectAnimator.ofFloat(goText, "alpha", 1, 1).setDuration(0));
		goAnim.playTogether(
				ObjectAnimator.ofFloat(goText, "scaleX", 1, 1.2f, 1).setDuration(
						100),
				ObjectAnimator.ofFloat(goText, "scaleY", 1, 1.2f, 1).setDuration(
						100));

		ObjectAnimator goFade = ObjectAnimator.ofFloat(goText, "alpha", 1, 0).setDuration(
				800);
		goFade.setInterpolator(new LinearInterpolator());
		goAnim.play(goFade).after(400);

	}

	/**
	 * Pausing freezes the timer, video and sounds and shows the grid scrolled to the current
	 * exercise. Resuming either continues or, if a cell was chosen, restarts at that exercise with
	 * a 5 s warmup. paused is set last, after either path.
	 */
	public void setPaused(boolean pause) {

		if (pause) {
			timer.pause();
			videoView.pause();
			soundPool.autoPause();
			thumbnailAdapter.setActivePosition(workoutPos);
			exList.setAdapter(thumbnailAdapter);
			exList.setSelection(workoutPos);
			thumbnailAdapter.clearSelection();
			pauseOverlay.setVisibility(View.VISIBLE);
			// end() jumps running animations to their final values before the preview and GO views
			// are hidden.
			slideInOutAnim.end();
			previewView.setVisibility(View.INVISIBLE);
			goAnim.end();
			goText.setVisibility(View.INVISIBLE);
			// The bars are shown 50 ms later, and resuming hides them 50 ms later.
			mHandler.postDelayed(mNavShower, 50);
		} else {
			if (selectedPosition > -1) {
				soundPool.stop(playingSnd);
				playExercise(selectedPosition);
				selectedPosition = -1;
				// playExercise has already started the timer with the old length; reset and a new
				// length turn it into a 5000 ms grey warmup.
				timer.reset();
				timer.setColor(WARMUP_COLOR, WARMUP_COLOR_BG);
				timer.setTime(500 * WARMUP_TIME);
				timer.start(0L);
				timerText.setText(R.string.workout_warmup);
				workoutState = WARMUP;
				if (!timeBased) {
					hideReps();
					showTimer();
				}
			}
			soundPool.autoResume();
			// In reps mode the timer only runs during warmup and rest; in the workout phase it
			// sits reset while the user counts reps.
			if (timeBased || workoutState == REST || workoutState == WARMUP) {
				timer.resume();
			}
			videoView.start();
			pauseOverlay.setVisibility(View.INVISIBLE);
			mHandler.postDelayed(mNavHider, 50);
		}
		paused = pause;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.savedInstanceState = savedInstanceState;
		// Two simultaneous streams on the notification stream; the returned ids are what playSound
		// passes to the pool.
		soundPool = new SoundPool(2, AudioManager.STREAM_NOTIFICATION, 0);
		goSound = soundPool.load(getActivity(), R.raw.three_two_one_sound, 1);
		doneSound = soundPool.load(getActivity(), R.raw.done, 1);

		tickSound = soundPool.load(getActivity(), R.raw.vt_tick, 1);
		getActivity().setTitle(workout.name);
	}

	/**
	 * A fresh start: the first exercise with its title preview, then a 10 s grey warmup counted
	 * from zero.
	 */
	private void startWorkout() {
		playVideo(0);
		showTimer();
		timer.setColor(WARMUP_COLOR, WARMUP_COLOR_BG);
		timer.setTime(1000 * WARMUP_TIME);
		timer.start(0L);
	}

	private void playVideo(int pos) {
		setVideo(pos, true, true);
	}

	/**
	 * Moves the cursor to an expanded position, which the wrapper maps to a real row. It builds
	 * the video path from the "video" column under external or private app storage. If external
	 * storage is unavailable, nothing changes, including workoutPos and the timeline.
	 */
	private void setVideo(int pos, boolean play, boolean showTitle) {

		if (getActivity() == null) {
			return;
		}
		exerciseCursor.moveToPosition(pos);
		String path = exerciseCursor.getString(exerciseCursor
				.getColumnIndex("video"));
		SharedPreferences prefs = getActivity().getSharedPreferences(
				"vtPreferences", Context.MODE_PRIVATE);
		boolean useExternal = prefs.getBoolean("useExternal", false);

		if (useExternal) {
			File filesDir = getActivity().getExternalFilesDir(null);
			if (filesDir == null) {
				path = null;
			} else {
				path = filesDir.getAbsolutePath() + File.separator + path;
			}
		} else {
			path = getActivity().getFileStreamPath(path).getAbsolutePath();
		}
		if (path != null) {
			videoView.setVideoPath(path);
			if (play) {
				videoView.start();

				AudioManager audioManager = (AudioManager) getActivity()
						.getSystemService(Context.AUDIO_SERVICE);
				audioManager.abandonAudioFocus(null);
				
				// ask the music player to continue playback
				Intent intent = new Intent("com.android.music.musicservicecommand");
				intent.putExtra("command", "play");
				getActivity().sendBroadcast(intent);
				// The title preview is only shown when asked; resumeWorkout asks for it only in
				// REST.
				if (showTitle) {
					TextView title = (TextView) previewView
							.findViewById(R.id.previewTitle);
					title.setText(exerciseCursor.getString(exerciseCursor
							.getColumnIndex("name")));
					previewView.setVisibility(View.VISIBLE);
					slideInOutAnim.start();
				} else {
					previewView.setVisibility(View.INVISIBLE);
				}
			}
			workoutPos = pos;
			timeLine.setActive(pos);
			timeLineView.invalidate();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Besides the bundle values, saving also pauses the timer and sounds, and setPaused or
		// resumeWorkout restarts them.
		savedInstanceState = outState;
		super.onSaveInstanceState(outState);
		outState.putInt("workoutPos", workoutPos);
		outState.putInt("videoPos", videoView.getCurrentPosition());
		outState.putInt("workoutState", workoutState);
		outState.putLong("stateProgress", stateProgress);
		outState.putBoolean("paused", paused);
		outState.putFloat("pendingScore", pendingScore);
		timer.pause();
		soundPool.autoPause();
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		this.savedInstanceState = savedInstanceState;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume starts a new load. The check below uses any cursor left from an earlier
		// load, and the load's completion also calls resumeWorkout when a bundle is present.
		loadExercises();
		if (savedInstanceState != null && exerciseCursor != null) {
			resumeWorkout();
		}
	}

	/**
	 * Requires a non-null savedInstanceState and exerciseCursor. Setting the phase first gives the
	 * timer the right colour and length before its progress is restored. A completed workout goes
	 * straight to the end screen through setWorkoutState.
	 */
	private void resumeWorkout() {
		Bundle state = savedInstanceState;
		paused = state.getBoolean("paused");
		setWorkoutState(state.getInt("workoutState"));
		if (workoutState != COMPLETED) {
			setVideo(state.getInt("workoutPos"), !paused, workoutState == REST);
			videoView.seekTo(state.getInt("videoPos"));

			// onTimerUpdate redraws the countdown number for the saved progress, e.g. a rest of 20
			// with 7500 ms elapsed shows 13.
			if (timeBased || workoutState == REST || workoutState == WARMUP) {
				stateProgress = state.getLong("stateProgress");
				onTimerUpdate(stateProgress, 0);
				timer.resume(stateProgress, 0L);
			}
			// Reapplies the saved pause, so a paused workout reopens with its grid and stays
			// frozen.
			setPaused(paused);
		}
	}

	/**
	 * Sets colour, length and labels for a phase but never starts the timer; callers do that. In
	 * reps mode warmup and rest show the pie while the workout phase shows the reps panel, e.g. a
	 * rest of 15 sets 15000 ms.
	 */
	private void setWorkoutState(int state) {
		workoutState = state;
		switch (state) {
		case WARMUP:
			timer.setColor(WARMUP_COLOR, WARMUP_COLOR_BG);
			timer.setTime(1000 * WARMUP_TIME);
			timerText.setVisibility(View.INVISIBLE);
			if (!timeBased) {
				hideReps();
				showTimer();
			}
			break;
		case WORKOUT:
			timer.setColor(WORKOUT_COLOR, WORKOUT_COLOR_BG);
			timer.setTime(workout.time * 1000);
			timerText.setVisibility(View.INVISIBLE);
			if (!timeBased) {
				showReps();
				hideTimer();
			}
			break;
		case REST:
			timer.setColor(REST_COLOR, REST_COLOR_BG);
			timer.setTime(workout.rest * 1000);
			if (!timeBased) {
				hideReps();
				showTimer();
			}
			timerText.setVisibility(View.VISIBLE);
			timerText.setText(R.string.workout_rest);
			break;
		case COMPLETED:
			endWorkout();
			break;
		default:
			break;
		}
	}

	/**
	 * Queries the workout's exercises off the main thread. onPostExecute runs on the main thread
	 * and decides between retrying, starting and restoring.
	 */
	private void loadExercises() {
		new AsyncTask<Activity, Integer, Cursor>() {

			@Override
			protected Cursor doInBackground(Activity... params) {
				VTDatabase dbh = VTDatabase.getHelper(params[0]);
				return dbh.getExercisesForWorkout(workout.id);
			}

			@Override
			protected void onPostExecute(Cursor c) {
				// Rounds take precedence: when rounds > 1 the sets value is not applied. The
				// wrapper shares its row position with c, which is why exerciseCursor is moved
				// back to the first row before use. A cursor of an earlier load that the grid
				// does not show is closed here.
				if (exerciseCursor != null && exerciseCursor != thumbnailAdapter.getCursor()) {
					exerciseCursor.close();
				}
				// For example 3 rows with rounds 2 give 0,1,2,0,1,2, while sets 2 give
				// 0,0,1,1,2,2.
				if (workout.rounds > 1) {
					exerciseCursor = new RoundsCursor(c, workout.rounds);
				} else if (workout.sets > 1) {
					exerciseCursor = new SetsCursor(c, workout.sets);
				}else{
					exerciseCursor = c;
				}
				// The scan walks c directly, so each real row is checked once; the first row whose
				// "downloaded" column is not 1 stops it.
				boolean allLoaded = true;
				while (c.moveToNext()) {
					if (c.getInt(c.getColumnIndex("downloaded")) != 1) {
						allLoaded = false;
						break;
					}
				}
				// While not all are downloaded the loading overlay shows and the query repeats in
				// 500 ms. A fragment that is no longer resumed does nothing, and its next onResume
				// loads again.
				if (!allLoaded && isResumed()) {
					mediaProgress.setVisibility(View.VISIBLE);
					mHandler.postDelayed(reloadExercises, 500);
				} else {
					if (isResumed()) {
						// started remembers whether an earlier load already ran the workout, so a
						// reload does not restart it.
						boolean started = exercisesLoaded;
						exercisesLoaded = true;
						mediaProgress.setVisibility(View.GONE);
						exerciseCursor.moveToFirst();
						// The timeline gets one slot per expanded position, e.g. 4 exercises in 3
						// rounds give 12.
						timeLine.setLength(exerciseCursor.getCount());
						thumbnailAdapter.changeCursor(exerciseCursor);
						// A fresh start runs the warmup; a recreated fragment restores its saved
						// state instead, and a workout that is running carries on.
						if (WorkoutModeFragment.this.savedInstanceState == null) {
							if (!started) startWorkout();
						} else {
							resumeWorkout();
						}
					}
				}
			}
		}.execute(getActivity(), null, null);
	}

	/**
	 * Derives whole seconds left in the phase. For example, a time of 30 with 12400 ms elapsed
	 * gives 30 - 12 = 18. Warmup uses the timer's own length, so a 5 s warmup counts from 5.
	 */
	@Override
	public void onTimerUpdate(long elapsed, float progress) {
		stateProgress = elapsed;
		long t;
		if (workoutState == WORKOUT) {
			t = workout.time - elapsed / 1000;
		} else if (workoutState == REST) {
			t = workout.rest - elapsed / 1000;
		} else {
			t = timer.getTime() / 1000 - elapsed / 1000;
		}
		if (t != countDown) {
			countDown = t;
			timerNumber.setText(Long.toString(countDown));
			// The countdown sound starts when three seconds remain before an exercise begins.
			if (t == 3 && (workoutState == REST || workoutState == WARMUP)) {
				playSound(goSound);
			}
		}
	}

	/**
	 * After warmup or rest it shows GO and enters WORKOUT, starting the timer for a timed workout
	 * or resetting it to wait for the reps button. After a workout phase it scores, then either
	 * rests before the next exercise or completes.
	 */
	@Override
	public void onTimerComplete(long elapsed) {
		int nextPos = workoutPos + 1;
		if (workoutState == REST || workoutState == WARMUP) {
			goText.setVisibility(View.VISIBLE);
			goAnim.start();
			setWorkoutState(WORKOUT);
			if (workout.time > 0) {
				timer.start(0L);
			} else {
				timer.reset();
			}
		} else if (workoutState == WORKOUT) {
			// For example, a 45 s exercise adds 4.5 points.
			pendingScore += workout.time / 10f;
			playSound(doneSound);
			if (nextPos < exerciseCursor.getCount()) {
				playVideo(nextPos);
				setWorkoutState(REST);
				timer.start(0L);
				if (!timeBased) {
					hideReps();
				}
				return;
			}
			setWorkoutState(COMPLETED);
		}
	}

	/**
	 * Positions past the last exercise end the workout, so the reps button on the final exercise
	 * leads to the score screen.
	 */
	public void playExercise(int pos) {
		if (pos >= 0 && pos < exerciseCursor.getCount()) {

			playVideo(pos);
			timer.start(0L);
		} else {
			setWorkoutState(COMPLETED);
		}
	}

	/**
	 * Clicks do nothing until exercises have loaded.
	 */
	@Override
	public void onClick(View v) {
		if (exercisesLoaded) {
			int vid = v.getId();
			if (vid == R.id.repsDoneButton) {
				// REST is set before playExercise starts the timer, so the timer runs with the
				// rest length; e.g. 12 reps add 12 / 3 = 4 points.
				setWorkoutState(REST);
				pendingScore += workout.reps / 3f;
				playSound(doneSound);
				playExercise(workoutPos + 1);
				showTimer();
			} else if (vid == R.id.soundToggle) {
				soundOn = ((ToggleButton) v).isChecked();
				// The choice is stored under the same key that onCreateView reads.
				getActivity()
						.getSharedPreferences("vtPreferences",
								Context.MODE_PRIVATE).edit()
						.putBoolean("workoutSoundEnabled", soundOn).commit();
			} else if (vid == R.id.workoutDoneButton) {
				// Requires the hosting activity to be a WorkoutModeActivity.
				WorkoutModeActivity activity = (WorkoutModeActivity) getActivity();
				activity.returnToPrograms();

			} else {
				selectedPosition = -1;
				setPaused(!paused);
			}

		}
	}

	/**
	 * Full volume on both channels, no loop, normal rate; the overload below checks soundOn too.
	 */
	private void playSound(int snd) {
		if (soundOn) {
			playSound(snd, 0, 0, 1);
		}
	}

	private void playSound(int snd, int prio, int loop, float rate) {

		if (soundOn) {
			playingSnd = soundPool.play(snd, 1, 1, prio, loop, rate);
		}
	}

	/**
	 * The listener is detached so no further timer callbacks reach this fragment. The pool is
	 * created again in onActivityCreated.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		timer.setTimerListener(null);
		timer = null;
		soundPool.release();
	}

	private void hideTimer() {
		if (isReallyVisible(pieWrapper)) {
			timerOutAnim.start();
		}
	}

	private void showTimer() {
		if (!isReallyVisible(pieWrapper)) {
			timerInAnim.start();
		}
	}

	private void hideReps() {
		if (isReallyVisible(repsWrapper)) {
			repsOutAnim.start();
		}
	}

	private void showReps() {
		if (!isReallyVisible(repsWrapper)) {
			repsWrapper.setVisibility(View.VISIBLE);
			repsInAnim.start();
		}
	}

	/**
	 * Checks alpha through the animation library as well as visibility, since the fades change
	 * only alpha and leave a faded view VISIBLE.
	 */
	private boolean isReallyVisible(View v) {
		return (v.getVisibility() == View.VISIBLE && ViewHelper.getAlpha(v) > 0);
	}

	/**
	 * Acts only in landscape. On Jelly Bean and later it sets the stable fullscreen layout and
	 * adds fullscreen and low-profile flags when hiding; earlier versions only show or hide the
	 * action bar, which requires a SherlockFragmentActivity host.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	void setNavVisibility(boolean visible) {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			View b = getView();
			int newVis = 0;
			boolean changed;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				newVis = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
				if (!visible) {
					newVis |= View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_LOW_PROFILE;
				}
				changed = newVis != b.getSystemUiVisibility();
			} else {
				changed = false;
			}

			// Unschedule any pending event to hide navigation if we are
			// changing the visibility, or making the UI visible.
			if (changed || visible) {
				Handler h = mHandler;
				if (h != null) {
					h.removeCallbacks(mNavHider);
					h.removeCallbacks(mNavShower);
				}
			}

			// Set the new desired visibility.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				b.setSystemUiVisibility(newVis);
			}

			ActionBar actionBar = ((SherlockFragmentActivity) getActivity())
					.getSupportActionBar();
			if (visible) {
				actionBar.show();
			} else {
				actionBar.hide();
			}
		}
	}

	Runnable mNavHider = new Runnable() {
		@Override
		public void run() {
			setNavVisibility(false);
		}
	};

	Runnable mNavShower = new Runnable() {
		@Override
		public void run() {
			setNavVisibility(true);
		}
	};

	@Override
	public void onStop() {
		super.onStop();
		// Pending bar changes are dropped so none runs after the fragment stops.
		mHandler.removeCallbacks(mNavHider);
		mHandler.removeCallbacks(mNavShower);
	}

	/**
	 * Shows the end overlay and counts up the session, total and seven-day scores one after
	 * another. Each count runs 50 ms per point, e.g. 13.5 rounds to 14 and runs 700 ms. The log is
	 * updated and saved right away rather than when the counts finish.
	 */
	public void endWorkout() {
		View endOverlay = getView().findViewById(R.id.endOverlay);
		endOverlay.setVisibility(View.VISIBLE);
		videoView.stopPlayback();
		videoView.setVisibility(View.INVISIBLE);
		animText = (TextView) getView().findViewById(R.id.scoreNumber);
		WorkoutLog log = WorkoutLog.load(getActivity());
		final int pendingIntScore = Math.round(pendingScore);
		// pendingScore is cleared so later reads of getPendingIntScore return zero.
		pendingScore = 0;
		animTextS = 0;
		animTextE = pendingIntScore;

		animText.setText("0");
		LinearInterpolator linPo = new LinearInterpolator();
		ValueAnimator.AnimatorUpdateListener animListener = new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				animText.setText("" + animation.getAnimatedValue());
			}
		};
		ValueAnimator anim = ValueAnimator.ofInt(animTextS, animTextE);
		anim.addUpdateListener(animListener);
		anim.setDuration(pendingIntScore * 50);
		anim.setInterpolator(linPo);

		// animation for 7-day score
		final TextView scoreSevenNumber = (TextView) getView().findViewById(
				R.id.scoreSevenNumber);
		final int score7D = log.getScoreLastSevenDays();
		scoreSevenNumber.setText("" + score7D);
		final ImageView trophy = (ImageView) endOverlay
				.findViewById(R.id.trophyImage);
		// The trophy starts at the level of the seven-day score before this session is added.
		trophy.setImageLevel(VTApplication.getScoreLevel(log
				.getScoreLastSevenDays()));
		final AnimatorSet trophyAnim = new AnimatorSet();
		trophyAnim.playTogether(
				ObjectAnimator.ofFloat(trophy, "scaleY", 1, 1.5f, 1),
				ObjectAnimator.ofFloat(trophy, "scaleX", 1, 1.5f, 1));
		trophyAnim.setDuration(200);
		final int score7Ticks = score7D + pendingIntScore;
		ValueAnimator anim7D = ValueAnimator.ofInt(score7D, score7Ticks);
		anim7D.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			private int old = score7D;

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int v = (Integer) animation.getAnimatedValue();
				scoreSevenNumber.setText("" + v);
				// Crossing 50, 200 or 500 between two frames updates the trophy, pulses it and
				// sends one level event, e.g. 48 to 51 crosses 50.
				if ((old < 50 && v >= 50) || (old < 200 && v >= 200)
						|| (old < 500 && v >= 500)) {
					trophy.setImageLevel(VTApplication.getScoreLevel(v));
					trophyAnim.start();
					VTApplication.getGaTracker().send(
							MapBuilder.createEvent("WorkoutMode",
									"didReachNewScoreLevel",
									"" + VTApplication.getScoreLevel(v), null)
									.build());
				}
				old = v;
			}
		});
		anim7D.setDuration(pendingIntScore * 50);
		anim7D.setInterpolator(linPo);

		// animation for total score
		final TextView scoreTotalNumber = (TextView) getView().findViewById(
				R.id.scoreTotalNumber);
		final int scoreTotal = log.getScore();
		scoreTotalNumber.setText("" + scoreTotal);
		ValueAnimator animTotal = ValueAnimator.ofInt(scoreTotal, scoreTotal
				+ pendingIntScore);
		animTotal.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				scoreTotalNumber.setText("" + animation.getAnimatedValue());
			}
		});
		animTotal.setDuration(pendingIntScore * 50);
		animTotal.setInterpolator(linPo);

		AnimatorSet scoreAnim = new AnimatorSet();
		scoreAnim.play(anim);
		// The order is session score, then total, then seven-day, since each waits on the one
		// before.
		scoreAnim.play(animTotal).after(anim);
		scoreAnim.play(anim7D).after(animTotal);
		scoreAnim.start();
		log.add(pendingIntScore);
		log.save(getActivity());
		VTApplication.getGaTracker().set("&cd", "Well Done Screen");
		VTApplication.getGaTracker().send(MapBuilder.createAppView().build());
		VTApplication.getGaTracker().send(
				MapBuilder
						.createEvent("WorkoutMode",
								"didCompleteWorkoutModeWithScore",
								"" + pendingIntScore, null).build());
		SharedPreferences prefs = getActivity().getSharedPreferences(
				"vtPreferences", Context.MODE_PRIVATE);
		prefs.edit().putBoolean("supressRateDialog", false).commit();

	}

	/**
	 * Sends the level event when adding the rounded pending score to the seven-day score crosses
	 * 50, 200 or 500, e.g. 45 plus 8 gives 53; the log is not written here.
	 */
	public void saveScore() {
		WorkoutLog log = WorkoutLog.load(getActivity());
		final int oldS = log.getScoreLastSevenDays();
		final int newS = oldS + getPendingIntScore();
		if ((oldS < 50 && newS >= 50) || (oldS < 200 && newS >= 200)
				|| (oldS < 500 && newS >= 500)) {
			VTApplication.getGaTracker().send(
					MapBuilder.createEvent("WorkoutMode",
							"didReachNewScoreLevel",
							"" + VTApplication.getScoreLevel(newS), null)
							.build());
		}

	}

	public int getWorkoutState() {
		return workoutState;
	}

	public int getPendingIntScore() {
		return Math.round(pendingScore);
	}

	/**
	 * Repeats the whole exercise list once per round: expanded position p maps to row p % n, e.g.
	 * with 3 rows and 2 rounds the count is 6 and position 4 reads row 1. mPos keeps the expanded
	 * position for getPosition and for stepping.
	 */
	public final class RoundsCursor extends CursorWrapper {
		int mRounds;
		int mPos;

		public RoundsCursor(Cursor cursor, int rounds) {
			super(cursor);
			this.mRounds = rounds;
		}

		@Override
		public int getCount() {
			return super.getCount() * mRounds;
		}

		@Override
		public boolean moveToPosition(int position) {
			mPos = position;
			return super.moveToPosition(position % super.getCount());
		}

		@Override
		public boolean moveToNext() {
			return moveToPosition(mPos + 1);
		}

		@Override
		public int getPosition() {
			return mPos;
		}

		@Override
		public boolean moveToPrevious() {
			return moveToPosition(mPos - 1);
		}
	}
	
	/**
	 * Repeats each exercise sets times in a row: expanded position p maps to row p / sets, e.g.
	 * with 3 rows and 2 sets the count is 6 and position 3 reads row 1. mPos keeps the expanded
	 * position for getPosition and for stepping.
	 */
	public final class SetsCursor extends CursorWrapper {
		int mSets;
		int mPos;

		public SetsCursor(Cursor cursor, int sets) {
			super(cursor);
			this.mSets = sets;
		}

		@Override
		public int getCount() {
			return super.getCount() * mSets;
		}

		@Override
		public boolean moveToPosition(int position) {
			mPos = position;
			return super.moveToPosition(position / mSets);
		}

		@Override
		public boolean moveToNext() {
			return moveToPosition(mPos + 1);
		}

		@Override
		public int getPosition() {
			return mPos;
		}

		@Override
		public boolean moveToPrevious() {
			return moveToPosition(mPos - 1);
		}
	}

}
