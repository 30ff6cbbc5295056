package com.alvero.ui;
public class InfoPanel extends javax.swing.JPanel {}
