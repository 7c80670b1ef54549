4站住！这里是斧头帮的地盘，闲人免进。,0,FALSE
C4,FALSE
