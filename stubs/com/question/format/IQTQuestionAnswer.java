// Stand-in for the maker's question format library (com.question.format, not served): only what this app uses.
package com.question.format;

/**
 * 题目答案（题型库读答案用的类型）
 */
public interface IQTQuestionAnswer {
}
