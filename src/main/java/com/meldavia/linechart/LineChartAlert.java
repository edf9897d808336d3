package com.meldavia.linechart;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.meldavia.thefasttrack.Constants;
import com.meldavia.thefasttrack.R;
import com.meldavia.thefasttrack.TheFastTrackActivity;
import com.meldavia.thefasttrack.TrkPt;
import com.meldavia.util.Log;
import com.meldavia.util.RangeSeekBar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LineChartAlert {

	public static final int COLOR[] = { 0xFF8DB4E2, 0xFFC4D79B, 0xFFDA9694 };
	public static final String LABEL[] = { "Speed", "VMG", "Deviance" };
	public static final int STEP = 40;
	public static final int SPEED = 0;
	public static final int VMG = 1;
	public static final int DEVIANCE = 2;
	List<TrkPt> myTrkPtList = null;
	int myTrkPtListIndex = 0;
	int myTrkPtListIndexEnd = 0;
	Context parentContext;
	TheFastTrackActivity mTFT;

	AlertDialog popUpWindow;
	int currentState = SPEED;

	long seekBarStart = 0;
	long seekBarEnd = 0;
	long seekBarStartAbsVal = 0;
	long seekBarEndAbsVal = 100;
	long seekBarStartDate = 0;
	long seekBarEndDate = 0;

	LineChartViewStatic lineChart = null;

	public LineChartAlert(Context _parentContext, List<TrkPt> _myTrkPtList, int _myTrkPtListIndex, TheFastTrackActivity _mTFT,
			boolean _currentTrk) {
		Log.d("TFT", "LineChartAlert. LineChartAlert");
		mTFT = _mTFT;
		parentContext = _parentContext;
		// Inicializo variables para la llamada a Show
		myTrkPtList = _myTrkPtList;
		myTrkPtListIndex = _myTrkPtListIndex;
		// Inicializamos variables para el Range Slider
		seekBarStart = 0;
		seekBarEnd = 0;
		seekBarEndAbsVal = 100;
		seekBarStartDate = 0;
		seekBarEndDate = 0;
		// End of Range Slider
		LayoutInflater inflater = LayoutInflater.from(parentContext);
		View chartAnalysisView = inflater.inflate(R.layout.line_chart_view_alert, null);
		AlertDialog.Builder alert = new AlertDialog.Builder(parentContext).setTitle(parentContext.getResources().getString(R.string.mn_chart_stats))
				.setView(chartAnalysisView);
		// Assign range seek bar in poppuwindow
		LinearLayout alertLayoutSeekBar = (LinearLayout) chartAnalysisView.findViewById(R.id.llCustomControls);
		alertLayoutSeekBar.addView(addRangeSeekBar());
		// Initial chart: speed
		lineChart = (LineChartViewStatic) chartAnalysisView.findViewById(R.id.linechartalert);
		// The chart opens in speed mode, which matches the initial currentState of 0.
		lineChart.setChartData(show(SPEED, myTrkPtList), COLOR[SPEED], "Speed " + formatSpeedUnit(mTFT.getPreferenceUnitsType()), getStartPt(),
				getEndPt());
		// Disable VMG and Deviance if no Wpt is active
		if (_mTFT.getCurrentWpt() < 0) {
			chartAnalysisView.findViewById(R.id.btChartVMG).setEnabled(false);
			chartAnalysisView.findViewById(R.id.btChartDeviance).setEnabled(false);
		}
		// Listener para datos de velocidad
		chartAnalysisView.findViewById(R.id.btChartSpeed).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				lineChart.setChartData(show(SPEED, myTrkPtList), COLOR[SPEED], LABEL[SPEED] + " " + formatSpeedUnit(mTFT.getPreferenceUnitsType()),
						getStartPt(), getEndPt());
				currentState = SPEED;
			}
		});
		// Listener para datos de VMG
		chartAnalysisView.findViewById(R.id.btChartVMG).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				lineChart
						.setChartData(show(VMG, myTrkPtList), COLOR[VMG], LABEL[VMG] + " " + formatSpeedUnit(mTFT.getPreferenceUnitsType()),
								getStartPt(), getEndPt());
				currentState = VMG;
			}
		});
		// Listener para datos de DEVIANCE
		chartAnalysisView.findViewById(R.id.btChartDeviance).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				lineChart.setChartData(show(DEVIANCE, myTrkPtList), COLOR[DEVIANCE], LABEL[DEVIANCE], getStartPt(), getEndPt());
				currentState = DEVIANCE;
			}
		});
		// Botón reset: cierra la ventana
		chartAnalysisView.findViewById(R.id.btChartReset).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popUpWindow.cancel();
			}
		});
		// Refresh de gráficas
		chartAnalysisView.findViewById(R.id.btChartRefresh).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Refresh redraws the current mode; speed and VMG labels carry the speed unit.
				lineChart.setChartData(show(currentState, myTrkPtList), COLOR[currentState], LABEL[currentState]
						+ (currentState == DEVIANCE ? "" : " " + formatSpeedUnit(mTFT.getPreferenceUnitsType())), getStartPt(), getEndPt());
			}
		});
		// Si es una gráfica de una traza salvada, ocultamos botones
		// RefreshData, VMG y Deviance
		if (!_currentTrk) {
			chartAnalysisView.findViewById(R.id.btChartRefresh).setVisibility(View.GONE);
			chartAnalysisView.findViewById(R.id.btChartVMG).setVisibility(View.GONE);
			chartAnalysisView.findViewById(R.id.btChartDeviance).setVisibility(View.GONE);
		}
		// Mostramos la ventana
		popUpWindow = alert.show();

	}

	public int getMyTrkPtListIndex() {
		return myTrkPtListIndex;
	}

	public void updateTrkPtListIndexes() {
		// Update myTrkPtListIndex
		myTrkPtListIndex = 0;
		for (int i = 0; i < myTrkPtList.size(); i++) {
			// The match is on equality with the date taken from the slider. Without a match,
			// myTrkPtListIndex stays 0, so the chart starts at the head of the list.
			if (myTrkPtList.get(i).getTime() == seekBarStartDate) {
				myTrkPtListIndex = i;
				break;
			}
		}
		myTrkPtListIndexEnd = myTrkPtListIndex;
		// The end search starts at the start index so the end can never come before it. If nothing
		// is found the end stays at the start, and show then produces that one point unless the
		// slider's upper value is 100.
		for (int i = myTrkPtListIndex; i < myTrkPtList.size(); i++) {
			if (myTrkPtList.get(i).getTime() == seekBarEndDate) {
				myTrkPtListIndexEnd = i;
				break;
			}
		}
	}

	/**
	 * Returns a new fully created RangeSeekBar from the View poped up window.
	 */
	private RangeSeekBar<Long> addRangeSeekBar() {
		// create RangeSeekBar as Long range between 0 and 100
		RangeSeekBar<Long> rangeSeekBar = null;
		try {
			// Any exception is swallowed and null is returned, which would make the later addView
			// fail.
			rangeSeekBar = new RangeSeekBar<Long>(0L, 100L, parentContext);
			// add listener
			rangeSeekBar.setNotifyWhileDragging(true);
			rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Long>() {
				@Override
				public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Long minValue, Long maxValue) {
					if (myTrkPtList != null) {
						// handle changed range values
						seekBarStartAbsVal = minValue;
						seekBarEndAbsVal = maxValue;
						// Slider values run 0..100 and are mapped onto list indices. With 250
						// points and a range of 20..60, start = 20*250/100 = 50 and end =
						// 60*250/100 - 1 = 149. The multiplication comes before the division, so
						// the integer division does not truncate the result to zero.
						seekBarStart = (seekBarStartAbsVal * myTrkPtList.size()) / 100;
						seekBarEnd = (seekBarEndAbsVal * myTrkPtList.size() / 100) - 1;

						// Obtener la hora de los TrkPt en seekBarStart y
						// seekBarEnd (escala 0, ..., 100)
						// Cogemos los valores absolutos de los TrkPt
						if (seekBarStart >= 0 && seekBarStart < myTrkPtList.size())
							seekBarStartDate = myTrkPtList.get((int) seekBarStart).getTime();
						// A handle at the far left gives an end of -1, which leaves the previous
						// end date in place.
						if (seekBarEnd >= 0 && seekBarEnd < myTrkPtList.size())
							seekBarEndDate = myTrkPtList.get((int) seekBarEnd).getTime();

						// Con las fechas de finalización y
						// principio recalculamos
						// myTrkPtListIndex y myTrkPtListIndexEnd
						updateTrkPtListIndexes();
						String startDate = getStartPt();
						switch (currentState) {
						case SPEED:
						case VMG:
							lineChart.setChartData(show(currentState, myTrkPtList), COLOR[currentState],
									LABEL[currentState] + " " + formatSpeedUnit(mTFT.getPreferenceUnitsType()), startDate, getEndPt());
							break;
						case DEVIANCE:
							lineChart.setChartData(show(currentState, myTrkPtList), COLOR[currentState], LABEL[currentState], startDate, getEndPt());
							break;
						}
					}
				}
			});
		} catch (Exception e) {
		}
		return rangeSeekBar;
	}

	// Lo muestra en formato HH:mm:ss
	private String getStartPt() {
		String retVal = "";
		// The range check makes an out-of-range index give an empty label instead of throwing.
		if (myTrkPtListIndex < myTrkPtList.size() && myTrkPtListIndex >= 0) {
			DateFormat formater = new SimpleDateFormat("HH:mm:ss");
			Calendar gps1 = Calendar.getInstance();
			gps1.setTimeInMillis(myTrkPtList.get(myTrkPtListIndex).getTime());
			retVal = formater.format(gps1.getTime());
		}
		return retVal;
	}

	// Lo muestra en formato HH:mm:ss
	private String getEndPt() {
		String retVal = "";
		if (myTrkPtListIndexEnd < myTrkPtList.size() && myTrkPtListIndexEnd >= 0) {
			DateFormat formater = new SimpleDateFormat("HH:mm:ss");
			Calendar gps1 = Calendar.getInstance();
			gps1.setTimeInMillis(myTrkPtList.get(myTrkPtListIndexEnd).getTime());
			retVal = formater.format(gps1.getTime());
		}
		return retVal;
	}

	public float[] show_ori(int _mode) {
		Log.d("TFT", "LineChartAlert. show");
		List<Float> chartPts = new ArrayList<Float>();
		if (seekBarEndAbsVal == 100) {
			Log.d("TFT", "LineChartAlert. getEndPt. End of list");
			myTrkPtListIndexEnd = myTrkPtList.size() - 1;
		}
		for (int i = myTrkPtListIndex; i <= myTrkPtListIndexEnd; i++) {
			float data = 0;
			switch (_mode) {
			case SPEED:
				// Si no hay dato o es un valor inválido, ponemos el valor por
				// defecto
				data = myTrkPtList.get(i).getSpeed();
				if (data > 0)
					chartPts.add((float) (data / 0.514));
				else
					chartPts.add(0f);
				break;
			case VMG:
				try {
					data = myTrkPtList.get(i).getVmg();
				} catch (Exception e) {
					Log.d("TFT", "Error en getVmg " + e.getMessage());
					data = 0;
				}
				// Si no hay dato o es un valor inválido, ponemos el valor por
				// defecto
				if (data > 0)
					chartPts.add((float) (data / 0.514));
				else
					chartPts.add(0f);
				break;
			case DEVIANCE:
				try {
					data = myTrkPtList.get(i).getDeviance();
				} catch (Exception e) {
					Log.d("TFT", "Error en getDeviance " + e.getMessage());
					data = 0;
				}
				// Si no hay dato o es un valor inválido, ponemos el valor por
				// defecto
				if (data > 0)
					chartPts.add(data);
				else
					chartPts.add((float) 180);
				break;
			default:
				break;
			}
		}
		/* Convertir el ArrayList<Float> devuelto en un array de floats */
		int s = chartPts.size();
		float[] retArray = new float[s];
		for (int i = 0; i < s; i++)
			retArray[i] = chartPts.get(i);
		return retArray;
	}

	// ====================================================================
	// Método Auxiliar al show que convierte los datos a la unidad indicada
	// ---------------------------------------------------------------------------------
	protected float formatSpeed(float _val, int _fmt) {
		float _retVal = (float) 0.0;
		switch (_fmt) {
		// Codes 3 and 4 share the knots conversion. Any other unit code returns 0. For example, 5
		// m/s gives about 9.72 kt, 18 km/h or 11.18 mph.
		case Constants.UNIT_NAUTICAL: // knots
		case Constants.UNIT_HYBRID1:
		case Constants.UNIT_HYBRID2:
			_retVal = (float) (_val * Constants.MPS_TO_KNOTS); // pasamos de m/s a
														// kt
			break;
		case Constants.UNIT_METERS: // kilometers per hour
			_retVal = (float) (_val * 3.6); // pasamos de m/s a km/h
			break;
		case Constants.UNIT_IMPERIAL: // miles per hour
			_retVal = (float) (_val * 2.236936); // pasamos de m/s a mph
			break;
		}
		return _retVal;
	}

	// Devuelve la etiqueta de la unidad de velocidad
	protected String formatSpeedUnit(int _fmt) {
		// Knots is the default label, so an unknown code shows "kt" while formatSpeed returns 0
		// for that same code.
		String _retVal = "kt";
		switch (_fmt) {
		case Constants.UNIT_NAUTICAL: // knots
		case Constants.UNIT_HYBRID1:
		case Constants.UNIT_HYBRID2:
			_retVal = "kt";
			break;
		case Constants.UNIT_METERS: // kilometers per hour
			_retVal = "km/h";
			break;
		case Constants.UNIT_IMPERIAL: // miles per hour
			_retVal = "mph";
			break;
		}
		return _retVal;
	}

	// ----------------------------------------------------------------------------------
	// Fin de Método Auxiliar al show que convierte los datos m/s a la unidad
	// indicada
	// ====================================================================

	public float[] show(int _mode, List<TrkPt> _mListTP) {
		Log.d("TFT", "LineChartAlert. show");
		List<Float> chartPts = new ArrayList<Float>();
		// A slider upper value of exactly 100 always snaps the end to the last point. This
		// replaces any end index computed from timestamps.
		if (seekBarEndAbsVal == 100) {
			Log.d("TFT", "LineChartAlert. getEndPt. End of list");
			myTrkPtListIndexEnd = myTrkPtList.size() - 1;
		}

		// Añadimos pasos para que la representación de datos sea más
		// rápida: como mucho unos STEP puntos por gráfica. En velocidad
		// cada lectura es la media de los step puntos del paso
		int step;
		if (myTrkPtListIndexEnd - myTrkPtListIndex > STEP) {
			step = (myTrkPtListIndexEnd - myTrkPtListIndex) / STEP;
		} else {
			step = 1;
		}
		Log.d("TFT", "LineChartAlert. " + myTrkPtListIndexEnd + ", " + myTrkPtListIndex + ", " + step);
		// ---------------------------------------------------------------
		for (int i = myTrkPtListIndex; i <= myTrkPtListIndexEnd; i += step) {
			float data = 0;
			switch (_mode) {
			case SPEED:
				data = myTrkPtList.get(i).getSpeed();

				// Media entre puntos de la misma gráfica
				// ---------------------------------------------------------------
				if (i + step < myTrkPtList.size()) {
					data = 0;
					for (int j = i; j < (i + step); j++) {
						if (j < myTrkPtList.size())
							data += myTrkPtList.get(j).getSpeed();
					}
					// The sum is divided by step, not by the number of points added. The inner
					// guard can only skip points when the outer check has already failed, so here
					// the divisor matches.
					data = data / step;
				}
				// ---------------------------------------------------------------

				// Si no hay dato o es un valor inválido, ponemos el valor por
				// defecto
				if (data > 0)
					chartPts.add(formatSpeed(data, mTFT.getPreferenceUnitsType()));
				else
					chartPts.add(0f);
				break;
			case VMG:
				try {
					data = myTrkPtList.get(i).getVmg();
				} catch (Exception e) {
					Log.d("TFT", "Error en getVmg " + e.getMessage());
					data = 0;
				}
				// Si no hay dato o es un valor inválido, ponemos el valor por
				// defecto
				if (data > 0)
					chartPts.add(formatSpeed(data, mTFT.getPreferenceUnitsType()));
				else
					chartPts.add(0f);
				break;
			case DEVIANCE:
				try {
					data = myTrkPtList.get(i).getDeviance();
				} catch (Exception e) {
					Log.d("TFT", "Error en getDeviance " + e.getMessage());
					data = 0;
				}
				// Si no hay dato o es un valor inválido, ponemos el valor por
				// defecto
				if (data > 0)
					chartPts.add(data);
				else
					chartPts.add((float) 180);
				break;
			default:
				break;
			}
		}
		// Convertir el ArrayList<Float> devuelto en un array de floats
		int s = chartPts.size();
		float[] retArray = new float[s];
		for (int i = 0; i < s; i++)
			retArray[i] = chartPts.get(i);
		return retArray;
	}

	// Relleno los huecos en la traza según segundos
	private List<TrkPt> fill(List<TrkPt> _mListOri) {
		List<TrkPt> mList = new ArrayList<TrkPt>();
		if (_mListOri.size() != 0) {
			TrkPt curTP = _mListOri.get(0);
			// This emits each point and then adds copies while the gap to the next point is more
			// than one second. An empty input returns null.
			for (int i = 1; i < _mListOri.size(); i++) {
				TrkPt prevTP = curTP;
				mList.add(prevTP);
				curTP = _mListOri.get(i);
				Long curTime = curTP.getTime();
				Long prevTime = mList.get(mList.size() - 1).getTime();
				while (prevTime + 1000 < curTime) {
					// The added entries are the same object whose time keeps being changed, so
					// every copy ends up showing the last time set.
					prevTP.setTime(prevTime + 1000);
					mList.add(prevTP);
					prevTime = mList.get(mList.size() - 1).getTime();
				}
			}
			mList.add(curTP);
		} else {
			mList = null;
		}
		return mList;
	}

	// Relleno los huecos en la traza según metros por distancia
	private List<TrkPt> fillByDistance(List<TrkPt> _mListOri) {
		List<TrkPt> mList = new ArrayList<TrkPt>();
		if (_mListOri.size() == 0) {
			mList = null;
		} else {
			double initDist = _mListOri.get(0).getAcumDist();
			double totDist = _mListOri.get(_mListOri.size() - 1).getAcumDist() - initDist;
			// The total distance is split into size equal steps. For example, 10 points covering
			// 900 m give stepDist = 90.
			double stepDist = totDist / _mListOri.size();
			Log.d("TFT", "ptos init tot step " + _mListOri.size() + ", " + initDist + ", " + totDist + ", " + stepDist);

			TrkPt curTP = _mListOri.get(0);
			TrkPt prevTP = curTP;
			TrkPt newTP = prevTP;
			int ptr = 1;
			for (int i = 1; i < _mListOri.size(); i++) {
				// La distancia a la que nos vamos a quedar cada punto es
				// (i - 1) * stepDist desde el inicio (stepDist es la
				// distancia de cada iteración)
				newTP.setAcumDist((i - 1) * stepDist + initDist);
				// Nos movemos en la lista origen hasta que superemos el punto
				// newDist = oldDist + stepDist
				while (curTP.getAcumDist() < newTP.getAcumDist() + stepDist && ptr < _mListOri.size()) {
					prevTP = curTP;
					curTP = _mListOri.get(ptr);
					ptr++;
				}
				if (curTP.getAcumDist() > newTP.getAcumDist() + stepDist) {
					// Estoy entre dos ptrs. Aplico regresión lineal.
					double centerDist = newTP.getAcumDist() + stepDist;
					double prevDist = prevTP.getAcumDist();
					double curDist = curTP.getAcumDist();
					newTP.setDeviance(compensateValue(centerDist, prevDist, curDist, prevTP.getDeviance(), curTP.getDeviance()));
					newTP.setAltitude(compensateValue(centerDist, prevDist, curDist, (float) prevTP.getAltitude(), (float) curTP.getAltitude()));
					newTP.setSpeed(compensateValue(centerDist, prevDist, curDist, prevTP.getSpeed(), curTP.getSpeed()));
					newTP.setTime((long) compensateValue(centerDist, prevDist, curDist, prevTP.getTime(), curTP.getTime()));
					newTP.setVmg(compensateValue(centerDist, prevDist, curDist, prevTP.getVmg(), curTP.getVmg()));
				} else {
					// Me he quedado en un punto cierto. Utilizo el valor real.
					newTP.setDeviance(curTP.getDeviance());
					newTP.setAltitude(curTP.getAltitude());
					newTP.setSpeed(curTP.getSpeed());
					newTP.setTime(curTP.getTime());
					newTP.setVmg(curTP.getVmg());
				}
				// The next target point is the current source point itself, so the setters on the
				// next pass change objects in the source list.
				newTP = curTP;
				Log.d("TFT", "i ptr newDist oldDist speed" + i + ", " + ptr + ", " + newTP.getAcumDist() + ", " + curTP.getAcumDist() + ", " + newTP.getSpeed());
				mList.add(newTP);
			}
		}
		return mList;
	}

	// Normalizamos un valor por regresión lineal entre X1 < centerVal < X2
	private float compensateValue(double centerVal, double prevVal, double curVal, float prevValVal, float curValVal) {
		double divisor = (curVal - prevVal);
		// Linear weights: with prev=0, cur=10, center=4, the weights are 0.6 and 0.4. If prev and
		// cur are equal the divisor is zero and the result is NaN.
		double prevValProp = (divisor - (centerVal - prevVal)) / divisor;
		double curValProp = (divisor - (curVal - centerVal)) / divisor;
		double ret = (prevValVal * prevValProp + curValVal * curValProp);
		return(float) ret;
	}

	public class ChartPt {
		double acumDist;
		long time;
		float speed;
		float vmg;
		float deviance;
		float elevation;

		public double getAcumDist() {
			return acumDist;
		}

		public long getTime() {
			return time;
		}

		public float getSpeed() {
			return speed;
		}

		public float getVmg() {
			return vmg;
		}

		public float getDeviance() {
			return deviance;
		}

		public float getElevation() {
			return elevation;
		}
	}

}
