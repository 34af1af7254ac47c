/*
 * Builds a comparison formula token by token into a left side and a right side, each kept in two
 * buffers: a plain one and one that also holds temporary text. Callers append to the left side,
 * call switchSide once at the comparison operator, then append to the right side and read the
 * buffers through the getters. The lastChar field is shared by all four append methods and lets
 * append reject the same arithmetic operator twice in a row.
 */
package kd.epm.emr.business.rules.articulationcheck;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class FormulaBuilder {

	private StringBuilder leftsb = new StringBuilder();
	
	private StringBuilder leftwithtmpsb = new StringBuilder();
	
	private StringBuilder compsb = new StringBuilder();
	
	private StringBuilder rigntsb = new StringBuilder();
	
	private StringBuilder rihhtwithtmpsb = new StringBuilder();
	
	private boolean isLeft = true;
	
	private char lastChar =  ' ';

	
	/**
	 * Only one switch is allowed; a second call means a second comparison operator and raises a
	 * business exception.
	 */
	public void switchSide() {
		if(this.isLeft) {
			isLeft = false;
		}else {
			throw new KDBizException(ResManager.loadKDString("请检查公式正确性，带有两个比较符。","CheckedFormulaUtil_4","fi-bcm-formplugin"));
		}
	}
	
	public void append(char ch) {
		String op = "+-*/";
		// Only digits, parentheses, the decimal point and + - * / are accepted; any other
		// character raises the same formula error.
		if(ch>='0'&&ch<='9'||
				ch=='('||ch==')'||
				ch=='.'||
			op.contains(String.valueOf(ch))) {
			//检查连续输入相同的四则运算符号
			if(op.contains(String.valueOf(ch))&&lastChar==ch) {
				//公式错误检查
				throw new KDBizException(ResManager.loadKDString("请检查公式正确性。","CheckedFormulaUtil_0","fi-bcm-formplugin"));
			}
			// Each accepted character goes to both buffers of the current side, unlike appendNoTmp
			// and appendWithTmp, which write to only one.
			if(this.isLeft) {
				this.leftsb.append(ch);
				this.leftwithtmpsb.append(ch);
			}else {
				this.rigntsb.append(ch);
				this.rihhtwithtmpsb.append(ch);
			}
			lastChar = ch;
		}else {
			throw new KDBizException(ResManager.loadKDString("请检查公式正确性。","CheckedFormulaUtil_0","fi-bcm-formplugin"));
		}
	}
	
	public void appendString(String text) {
		if(this.isLeft) {
			this.leftsb.append(text);
			this.leftwithtmpsb.append(text);
		}else {
			this.rigntsb.append(text);
			this.rihhtwithtmpsb.append(text);
		}
		// Text must be non-empty, because its last character becomes lastChar; appending "a+" and
		// then '+' through append therefore fails.
		lastChar = text.charAt(text.length()-1);
	}
	
	/**
	 * Resetting lastChar here and in appendWithTmp means an operator appended right after this
	 * text is never treated as a repeat.
	 */
	public void appendNoTmp(String text) {
		if(this.isLeft) {
			this.leftsb.append(text);
		}else {
			this.rigntsb.append(text);
		}
		lastChar = ' ';
	}
	
	public void appendWithTmp(String text) {
		if(this.isLeft) {
			this.leftwithtmpsb.append(text);
		}else {
			this.rihhtwithtmpsb.append(text);
		}
		lastChar = ' ';
	}


	public StringBuilder getLeftsb() {
		return leftsb;
	}

	public StringBuilder getRigntsb() {
		return rigntsb;
	}

	public StringBuilder getCompsb() {
		return compsb;
	}

	public StringBuilder getLeftwithtmpsb() {
		return leftwithtmpsb;
	}

	public StringBuilder getRihhtwithtmpsb() {
		return rihhtwithtmpsb;
	}
	
}
