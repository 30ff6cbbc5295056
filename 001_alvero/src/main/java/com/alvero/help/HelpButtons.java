package com.alvero.help;
public class HelpButtons  {}
