/*
 * Presents an arithmetic practice panel with a two-number addition or subtraction question, a
 * ten-digit keypad, and next, delete and OK keys. The constructor inflates the layout, generates
 * the first question into quiz, and wires every key to the shared onClick. Digit keys append to
 * answerBuffer and strip leading zeros. They color the typed answer green while it equals quiz[1]
 * and red otherwise. OK compares the same two strings. A correct OK shows a toast, calls the
 * listener set through setOnAnswerListener with the root view, then replaces the question and
 * clears the buffer. getView hands the inflated root to whatever hosts it.
 */
package cn.ralvitor.ecalendar.service;

import android.content.Context;
import android.text.method.NumberKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.weather.cool.R;

import java.util.Random;

public class MathQuizView implements View.OnClickListener {
	private LayoutInflater inflater;
	private LinearLayout rootView;
	private TextView questionView;
	private TextView answerView;
	private Button button1;
	private Button button2;
	private Button button3;
	private Button button4;
	private Button button5;
	private Button button6;
	private Button button7;
	private Button button8;
	private Button button9;
	private Button button0;
	private Button nextButton;
	private Button deleteButton;
	private Button okButton;
	/**
	 * Holds the digits entered through the keypad, kept as the decimal form of an int so it
	 * compares as text against quiz[1]. It holds at most three characters, which covers the
	 * largest answer, 99 + 99 = 198.
	 */
	private StringBuffer answerBuffer = new StringBuffer();
	/**
	 * Holds the question text and the answer text from generateQuestion. onClick reads both and
	 * replaces the pair on next and on a correct OK.
	 */
	private String[] quiz = null;
	/**
	 * Called only after a correct OK, with rootView as its argument; while null, nothing is
	 * notified.
	 */
	private View.OnClickListener onAnswerListener = null;
	private Context context;

	public MathQuizView(Context context) {
		super();
		this.context = context;
		inflater = LayoutInflater.from(context);
		// Inflated without a parent, so the caller of getView decides where the panel is attached.
		rootView = (LinearLayout) inflater.inflate(R.layout.suanshuview, null);
		// The first question must exist before questionView is filled from quiz[0] below.
		quiz = generateQuestion();
		questionView = (TextView) rootView
				.findViewById(R.id.tv_suanshu_question);
		questionView.setText(quiz[0]);
		answerView = (TextView) rootView.findViewById(R.id.tv_suanshu_answer);
		// Limits the characters the text view itself accepts from a keyboard to the ten digits.
		// The keypad buttons write through answerBuffer and setText instead.
		answerView.setKeyListener(new NumberKeyListener() {

			@Override
			public int getInputType() {
				return android.text.InputType.TYPE_CLASS_PHONE;
			}

			@Override
			protected char[] getAcceptedChars() {
				return new char[] { '1', '2', '3', '4', '5', '6', '7', '8',
						'9', '0' };
			}
		});

		button1 = (Button) rootView.findViewById(R.id.btn_suanshu_num1);
		button1.setOnClickListener(this);
		button2 = (Button) rootView.findViewById(R.id.btn_suanshu_num2);
		button2.setOnClickListener(this);
		button3 = (Button) rootView.findViewById(R.id.btn_suanshu_num3);
		button3.setOnClickListener(this);
		button4 = (Button) rootView.findViewById(R.id.btn_suanshu_num4);
		button4.setOnClickListener(this);
		button5 = (Button) rootView.findViewById(R.id.btn_suanshu_num5);
		button5.setOnClickListener(this);
		button6 = (Button) rootView.findViewById(R.id.btn_suanshu_num6);
		button6.setOnClickListener(this);
		button7 = (Button) rootView.findViewById(R.id.btn_suanshu_num7);
		button7.setOnClickListener(this);
		button8 = (Button) rootView.findViewById(R.id.btn_suanshu_num8);
		button8.setOnClickListener(this);
		button9 = (Button) rootView.findViewById(R.id.btn_suanshu_num9);
		button9.setOnClickListener(this);
		button0 = (Button) rootView.findViewById(R.id.btn_suanshu_num0);
		button0.setOnClickListener(this);
		nextButton = (Button) rootView.findViewById(R.id.btn_suanshu_next);
		nextButton.setOnClickListener(this);
		deleteButton = (Button) rootView.findViewById(R.id.btn_suanshu_delete);
		deleteButton.setOnClickListener(this);
		okButton = (Button) rootView.findViewById(R.id.btn_suanshu_ok);
		okButton.setOnClickListener(this);
		// A long press on delete clears the whole answer at once, while a plain click removes one
		// digit.
		deleteButton.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				answerBuffer = new StringBuffer();
				answerView.setText("");
				// Returning false leaves the long press unconsumed; any delete click that follows
				// finds the buffer empty and changes nothing.
				return false;
			}
		});
	}

	/**
	 * Maps operator 0 to "+" and 1 to "-"; any other value gives an empty string.
	 */
	private String operatorSymbol(int operator) {
		String symbol = "";
		switch (operator) {
		case 0:
			symbol = "+";
			break;
		case 1:
			symbol = "-";
			break;
		default:
			break;
		}
		return symbol;
	}

	/**
	 * Returns {question text, answer}. nextInt() % 100 keeps the sign, giving -99..99, so abs puts
	 * a and b in 0..99. operator ends up 0 or 1.
	 */
	private String[] generateQuestion() {
		StringBuffer questionBuffer = new StringBuffer();
		Random random = new Random();
		int a = random.nextInt() % 100;
		a = Math.abs(a);
		int operator = random.nextInt() % 2;
		operator = Math.abs(operator);
		int b = random.nextInt() % 100;
		b = Math.abs(b);
		// keep the subtrahend no larger than the minuend
		if (operator == 1 && a != 0) {
			// b % a lands in 0..a-1, so a - b is at least 1. Example: a = 37, b = 85 gives b = 11,
			// the question "37-11" and the answer 26. When a is 0 the step is skipped to avoid
			// division by zero, and b stays as drawn.
			b = b % a;
		}
		questionBuffer.append(a).append(operatorSymbol(operator)).append(b);
		int answer = 0;
		switch (operator) {
		case 0:
			answer = a + b;
			break;
		case 1:
			answer = a - b;
			break;
		case 2:
			answer = a * b;
			break;
		default:
			answer = 0;
			break;
		}
		// Only subtraction from a = 0 with b > 0 gets here, such as "0-5" giving -5. The method
		// then draws a fresh question recursively until the answer is non-negative.
		if (answer < 0) {
			return generateQuestion();
		}
		// The answer is stored through String.valueOf so it matches the digit text onClick builds,
		// e.g. "26".
		return new String[] { questionBuffer.toString(), String.valueOf(answer) };
	}

	public View getView() {
		return this.rootView;
	}

	/**
	 * Replaces any earlier listener; passing null stops notification on correct answers.
	 */
	public void setOnAnswerListener(View.OnClickListener onAnswerListener) {
		this.onAnswerListener = onAnswerListener;
	}

	@Override
	public void onClick(View v) {
		// Each of the ten digit branches repeats the same steps with its own digit, so a change to
		// one must be made to all ten.
		if (v == button1) {
			// Three digits is the cap; further digit presses are ignored without feedback.
			if (answerBuffer.length() >= 3) {
				return;
			}
			answerBuffer.append("1");
			// 防止0开头
			int typedNumber = Integer.valueOf(answerBuffer.toString());
			answerBuffer.delete(0, answerBuffer.length());
			answerBuffer.append(typedNumber);
			// The color is only a live hint: red while the typed value differs from quiz[1], green
			// once it equals it. Nothing is submitted until OK.
			if (!answerBuffer.toString().equals(quiz[1])) {
				answerView.setTextColor(android.graphics.Color.RED);
				answerView.setText(answerBuffer.toString());
				return;
			}
			answerView.setTextColor(android.graphics.Color.GREEN);
			answerView.setText(answerBuffer.toString());
		} else if (v == button2) {
			if (answerBuffer.length() >= 3) {
				return;
			}
			answerBuffer.append("2");
			// 防止0开头
			int typedNumber = Integer.valueOf(answerBuffer.toString());
			answerBuffer.delete(0, answerBuffer.length());
			answerBuffer.append(typedNumber);
			if (!answerBuffer.toString().equals(quiz[1])) {
				answerView.setTextColor(android.graphics.Color.RED);
				answerView.setText(answerBuffer.toString());
				return;
			}
			answerView.setTextColor(android.graphics.Color.GREEN);
			answerView.setText(answerBuffer.toString());
		} else if (v == button3) {
			if (answerBuffer.length() >= 3) {
				return;
			}
			answerBuffer.append("3");
			// 防止0开头
			int typedNumber = Integer.valueOf(answerBuffer.toString());
			answerBuffer.delete(0, answerBuffer.length());
			answerBuffer.append(typedNumber);
			if (!answerBuffer.toString().equals(quiz[1])) {
				answerView.setTextColor(android.graphics.Color.RED);
				answerView.setText(answerBuffer.toString());
				return;
			}
			answerView.setTextColor(android.graphics.Color.GREEN);
			answerView.setText(answerBuffer.toString());
		} else if (v == button4) {
			if (answerBuffer.length() >= 3) {
				return;
			}
			answerBuffer.append("4");
			// 防止0开头
			int typedNumber = Integer.valueOf(answerBuffer.toString());
			answerBuffer.delete(0, answerBuffer.length());
			answerBuffer.append(typedNumber);
			if (!answerBuffer.toString().equals(quiz[1])) {
				answerView.setTextColor(android.graphics.Color.RED);
				answerView.setText(answerBuffer.toString());
				return;
			}
			answerView.setTextColor(android.graphics.Color.GREEN);
			answerView.setText(answerBuffer.toString());
		} else if (v == button5) {
			if (answerBuffer.length() >= 3) {
				return;
			}
			answerBuffer.append("5");
			// 防止0开头
			int typedNumber = Integer.valueOf(answerBuffer.toString());
			answerBuffer.delete(0, answerBuffer.length());
			answerBuffer.append(typedNumber);
			if (!answerBuffer.toString().equals(quiz[1])) {
				answerView.setTextColor(android.graphics.Color.RED);
				answerView.setText(answerBuffer.toString());
				return;
			}
			answerView.setTextColor(android.graphics.Color.GREEN);
			answerView.setText(answerBuffer.toString());
		} else if (v == button6) {
			if (answerBuffer.length() >= 3) {
				return;
			}
			answerBuffer.append("6");
			// 防止0开头
			int typedNumber = Integer.valueOf(answerBuffer.toString());
			answerBuffer.delete(0, answerBuffer.length());
			answerBuffer.append(typedNumber);
			if (!answerBuffer.toString().equals(quiz[1])) {
				answerView.setTextColor(android.graphics.Color.RED);
				answerView.setText(answerBuffer.toString());
				return;
			}
			answerView.setTextColor(android.graphics.Color.GREEN);
			answerView.setText(answerBuffer.toString());
		} else if (v == button7) {
			if (answerBuffer.length() >= 3) {
				return;
			}
			answerBuffer.append("7");
			// 防止0开头
			int typedNumber = Integer.valueOf(answerBuffer.toString());
			answerBuffer.delete(0, answerBuffer.length());
			answerBuffer.append(typedNumber);
			if (!answerBuffer.toString().equals(quiz[1])) {
				answerView.setTextColor(android.graphics.Color.RED);
				answerView.setText(answerBuffer.toString());
				return;
			}
			answerView.setTextColor(android.graphics.Color.GREEN);
			answerView.setText(answerBuffer.toString());
		} else if (v == button8) {
			if (answerBuffer.length() >= 3) {
				return;
			}
			answerBuffer.append("8");
			// 防止0开头
			int typedNumber = Integer.valueOf(answerBuffer.toString());
			answerBuffer.delete(0, answerBuffer.length());
			answerBuffer.append(typedNumber);
			if (!answerBuffer.toString().equals(quiz[1])) {
				answerView.setTextColor(android.graphics.Color.RED);
				answerView.setText(answerBuffer.toString());
				return;
			}
			answerView.setTextColor(android.graphics.Color.GREEN);
			answerView.setText(answerBuffer.toString());
		} else if (v == button9) {
			if (answerBuffer.length() >= 3) {
				return;
			}
			answerBuffer.append("9");
			// 防止0开头
			int typedNumber = Integer.valueOf(answerBuffer.toString());
			answerBuffer.delete(0, answerBuffer.length());
			answerBuffer.append(typedNumber);
			if (!answerBuffer.toString().equals(quiz[1])) {
				answerView.setTextColor(android.graphics.Color.RED);
				answerView.setText(answerBuffer.toString());
				return;
			}
			answerView.setTextColor(android.graphics.Color.GREEN);
			answerView.setText(answerBuffer.toString());
		} else if (v == button0) {
			if (answerBuffer.length() >= 3) {
				return;
			}
			// Pressing 0 on an empty buffer or on "0" leaves "0", since "00" parses back to 0.
			answerBuffer.append("0");
			// 防止0开头
			int typedNumber = Integer.valueOf(answerBuffer.toString());
			answerBuffer.delete(0, answerBuffer.length());
			answerBuffer.append(typedNumber);
			if (!answerBuffer.toString().equals(quiz[1])) {
				answerView.setTextColor(android.graphics.Color.RED);
				answerView.setText(answerBuffer.toString());
				return;
			}
			answerView.setTextColor(android.graphics.Color.GREEN);
			answerView.setText(answerBuffer.toString());
		} else if (v == nextButton) {
			// Skips the current question without checking the answer and clears the typed digits.
			quiz = generateQuestion();
			questionView.setText(quiz[0]);
			answerBuffer.delete(0, answerBuffer.length());
			answerView.setText(answerBuffer.toString());
		} else if (v == deleteButton) {
			// Removes one trailing digit; an empty buffer is left untouched.
			if (answerBuffer.length() > 0) {
				answerBuffer.delete(answerBuffer.length() - 1,
						answerBuffer.length());
				answerView.setText(answerBuffer.toString());
			}
		} else if (v == okButton) {
			// Compares the typed digits with quiz[1] as text. An empty buffer never matches, since
			// every answer has at least one digit.
			if (answerBuffer.toString().equals(quiz[1])) {
				Toast.makeText(context, "回答正确", Toast.LENGTH_LONG).show();
				// The listener runs before the next question is generated, so the solved question
				// is still displayed while it runs.
				if (onAnswerListener != null) {
					onAnswerListener.onClick(rootView);
				}
				quiz = generateQuestion();
				questionView.setText(quiz[0]);
				answerBuffer.delete(0, answerBuffer.length());
				answerView.setText(answerBuffer.toString());
			} else {
				// A wrong answer keeps both the question and the typed digits, so the user can
				// edit them.
				Toast.makeText(context, "回答错误", Toast.LENGTH_LONG).show();
			}
		}

	}

}
